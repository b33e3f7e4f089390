/*
 * Forwards mouse input to the server as HandNetwork.Mouse packets instead of letting the game
 * handle it, whenever the player has extra hands or anything in the equipment bay. click cancels
 * use and attack triggers and sends one packet for each. tick runs after every client tick: it
 * resends the attack-key state while a weapon is aimed, sends mining pulses at most every 6 game
 * ticks, and closes a use session once the use key is released. scroll turns shift-scroll into
 * packets. The four static fields are shared by these handlers, so register must run once to
 * attach all three listeners.
 */
package net.fenvilia.client.hand;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandMining;
import net.fenvilia.power.hand.HandNetwork;
import net.fenvilia.power.hand.HandWeapons;

/** Direct mouse path while supplemental hands own the player. */
public final class HandControls {

    /**
     * Set by click on a use press and cleared by tick, which sends the closing packet once the use
     * key is up or the controls stop being available.
     */
    private static boolean rightSession;
    /**
     * Starts far in the past so that the first check of now - lastMine >= 6 passes at once.
     */
    private static long lastMine = -10000;
    private static long lastGunPulse = -10000;
    /**
     * The last trigger state sent to the server, so tick sends again only on a change or when the
     * pulse interval is due.
     */
    private static boolean gunsDown;

    public static void register() {
        // Lowest priority lets other listeners run first; if one of them cancels the event, the
        // isCanceled check in click leaves it alone.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, HandControls::click);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, HandControls::scroll);
    }

    /**
     * True only with a live player and game mode, no open screen, not spectating, at least one
     * extra hand or bay item, and actions not blocked.
     */
    private static boolean available(Minecraft mc) {
        return mc.player != null && mc.gameMode != null && mc.screen == null
                && !mc.player.isSpectator() && (ExtraHands.count(mc.player) > 0
                || EquipmentBay.any(mc.player))
                && !PreventActionsAbility.blocked(mc.player);
    }

    private static void click(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.isCanceled() || !available(mc)) return;
        // Every use press is taken over: vanilla use and the hand swing are suppressed, and the
        // hit result and sneak state go to the server.
        if (event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            rightSession = true;
            ClientPacketDistributor.sendToServer(HandNetwork.Mouse.use(mc.hitResult, mc.options.keyShift.isDown()));
        } else if (event.isAttack() && HandWeapons.aiming(mc.player)) {
            event.setCanceled(true);
            event.setSwingHand(false);
            ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(7));
            gunsDown = true;
        } else if (event.isAttack() && mc.hitResult != null
                && mc.hitResult.getType() != HitResult.Type.BLOCK) {
            // Only attacks that do not target a block are taken over; block attacks reach vanilla,
            // which keeps the destroy progress that tick checks for mining pulses.
            event.setCanceled(true);
            event.setSwingHand(false);
            ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(0));
        }
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player the flags are reset without sending anything, since there is nothing to
        // address.
        if (mc.player == null) { rightSession = false; gunsDown = false; return; }

        if (available(mc) && HandWeapons.aiming(mc.player)) {
            // While a weapon is aimed the trigger state is resent every few ticks,
            // so a lost release packet cannot leave the weapon firing.
            long now = mc.level.getGameTime();
            boolean down = mc.options.keyAttack.isDown();
            // Sends on a change of state, or every 5 ticks otherwise: with lastGunPulse 100 and
            // the key state unchanged, tick 103 sends nothing and tick 105 resends; now <
            // lastGunPulse covers game time going backwards.
            if (down != gunsDown || now - lastGunPulse >= 5 || now < lastGunPulse) {
                lastGunPulse = now;
                gunsDown = down;
                ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(down ? 7 : 8));
            }
        } else if (gunsDown) {
            gunsDown = false;
            ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(8));
        }

        // Pulses need an enabled, non-aiming player who holds attack on a block while vanilla is
        // actively destroying it.
        if (available(mc) && !HandWeapons.aiming(mc.player) && HandMining.enabled(mc.player)
                && mc.options.keyAttack.isDown() && mc.gameMode.isDestroying()
                && mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK) {
            long now = mc.level.getGameTime();
            // At most one pulse per 6 game ticks; a lower game time than the last pulse resets the
            // throttle.
            if (now - lastMine >= 6 || now < lastMine) {
                lastMine = now;
                // The local animation plays at once from the planned mining of the targeted block
                // state, and the server gets the hit as well.
                HandMining.animate(mc.player, HandMining.plan(mc.player,
                        mc.level.getBlockState(hit.getBlockPos()), mc.level, hit.getBlockPos()));
                ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(6, hit, -1, hit.getLocation(), false));
            }
        }

        // Closes the session with 3 if the key was just released while the controls are still
        // available, or with 4 if they became unavailable.
        if (rightSession && (!available(mc) || !mc.options.keyUse.isDown())) {
            ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(available(mc) ? 3 : 4));
            rightSession = false;
        }
    }

    private static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only sneaking players whose weapons HandWeapons manages get this; a zero vertical delta
        // is ignored.
        if (event.isCanceled() || !available(mc) || !mc.options.keyShift.isDown()
                || !HandWeapons.manages(mc.player) || event.getScrollDeltaY() == 0) return;
        // Scrolling down (negative delta) sends 9 and scrolling up sends 10.
        ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(event.getScrollDeltaY() < 0 ? 9 : 10));
        // Cancelled after sending so that the game does not handle the same scroll as well.
        event.setCanceled(true);
    }

    private HandControls() {}
}
