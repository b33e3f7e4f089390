/*
 * Turns an attack click into a kinetic strike request to the server while KineticStrikeAbility is
 * active, cancelling the vanilla attack. click listens at lowest priority, so earlier listeners
 * can cancel the event first. tick clears blockHeld once the attack key is released, a screen
 * opens or the player is gone, which lets the next press strike again.
 */
package net.fenvilia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.ability.combat.KineticStrikeAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandNetwork;
import net.fenvilia.weapon.WeaponService;

final class KineticStrikeInput {
    /**
     * True while a strike has been sent and the attack key is still down.
     */
    private static boolean blockHeld;

    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, KineticStrikeInput::click);
        NeoForge.EVENT_BUS.addListener(KineticStrikeInput::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || !mc.options.keyAttack.isDown()) blockHeld = false;
    }

    private static void click(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isCanceled() || !event.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null || mc.screen != null) return;
        if (player.isSpectator() || PreventActionsAbility.blocked(player)) return;
        if (KineticStrikeAbility.active(player) == null) return;
        // Aiming a weapon, targeting an entity, or targeting neither a block nor an entity while
        // having extra hands leaves the click to normal handling.
        if (WeaponService.weapon(player.getMainHandItem()).isPresent() && WeaponService.isAiming(player)) return;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY) return;
        if (ExtraHands.count(player) > 0 && mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.BLOCK) return;
        event.setCanceled(true);
        // Any block breaking in progress is stopped, since this click no longer reaches vanilla
        // handling.
        if (mc.gameMode.isDestroying()) mc.gameMode.stopDestroyBlock();
        boolean down = mc.options.keyAttack.isDown();
        // While the attack key stays held, only the first trigger sends a strike.
        if (blockHeld && down) {
            event.setSwingHand(false);
            return;
        }
        blockHeld = down;
        // The hand swings only when the player has no extra hands.
        event.setSwingHand(ExtraHands.count(player) == 0);
        ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(11));
    }
}
