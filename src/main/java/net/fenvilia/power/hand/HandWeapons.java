/*
 * Drives guns held in any of the four hands on the server: aim() marks a hand as aiming, input()
 * turns trigger, reload and mode commands into queued shots or weapon operations, and tick()
 * completes operations and fires. Per-player data sits in Runtime, reached through ExtraHands
 * state.weapons, next to the gunAiming flags that HandUseSystem also reads. If a tracked hand
 * becomes invalid, tick() hands control to HandUseSystem.finish and blocks input until release.
 * stop() clears aiming and queues, and cancels operations only when asked.
 */
package net.fenvilia.power.hand;

import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.weapon.Minigun;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;

public final class HandWeapons {
    /**
     * Per-hand arrays are indexed like HandUseSystem hands: 2 main, 3 off, 0 and 1 extra.
     */
    public static final class Runtime {
        public final ItemStack[] sources = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
        public final WeaponService.Operation[] jobs = new WeaponService.Operation[4];
        public final int[] queued = new int[4];
        public boolean trigger;
        /**
         * The tick of the last trigger input; the low start value makes the first tick() treat the
         * trigger as stale.
         */
        public long intent = -10000L;
    }

    /**
     * True only when no minigun is in the main hand, the player has extra hands or equipment bay
     * gear, and some available hand holds a weapon.
     */
    public static boolean manages(Player player) {
        if (Minigun.is(player.getMainHandItem()))
            return false;
        if ((ExtraHands.count(player) == 0 && !EquipmentBay.any(player)))
            return false;
        for (int hand : new int[] { 2, 3, 0, 1 })
            if (ExtraHands.available(player, hand) && WeaponService.weapon(HandUseSystem.item(player, hand)).isPresent())
                return true;
        return false;
    }

    public static boolean aiming(Player player) {
        for (boolean active : ExtraHands.state(player).gunAiming)
            if (active)
                return true;
        return false;
    }

    public static void aim(ServerPlayer player, int hand) {
        if (!manages(player))
            return;
        var state = ExtraHands.state(player);
        var stack = HandUseSystem.item(player, hand);
        // Re-aiming the same stack is a no-op, so the aim start tick is not reset.
        if (state.gunAiming[hand] && state.weapons.sources[hand] == stack)
            return;
        state.gunAiming[hand] = true;
        state.gunStarted[hand] = player.level().getGameTime();
        state.weapons.sources[hand] = stack;
        if (hand < 2) {
            // 4: aiming a gun
            state.action[hand] = 4;
            state.started[hand] = state.gunStarted[hand];
        }
    }

    public static void stop(Player player, boolean cancel) {
        var state = ExtraHands.state(player);
        var runtime = state.weapons;
        for (int hand = 0; hand < 4; hand++) {
            if (state.gunAiming[hand] && hand < 2) {
                state.stop(hand);
            }
            state.gunAiming[hand] = false;
        }
        runtime.trigger = false;
        for (var source : runtime.sources)
            WeaponService.releaseTrigger(source);
        Arrays.fill(runtime.queued, 0);
        // Without cancel, running operations and their source stacks survive so tick() can still
        // complete them.
        if (cancel) {
            for (var task : runtime.jobs)
                WeaponService.cancelOperation(task);
            Arrays.fill(runtime.jobs, null);
            Arrays.fill(runtime.sources, ItemStack.EMPTY);
        }
    }

    public static void input(ServerPlayer player, int command) {
        if (!manages(player)
                || PreventActionsAbility.blocked(player)
                || !player.isAlive()
                || player.isSpectator()
                || player.containerMenu != player.inventoryMenu)
            return;
        var state = ExtraHands.state(player);
        var runtime = state.weapons;
        // GUN_DOWN presses the trigger, GUN_UP releases it.
        if (command == HandNetwork.GUN_DOWN || command == HandNetwork.GUN_UP) {
            boolean held = command == HandNetwork.GUN_DOWN;
            // Shots are queued only on the press edge; repeated GUN_DOWN packets while the trigger
            // is held do nothing.
            if (held && !runtime.trigger) {
                for (int hand = 0; hand < 4; hand++) {
                    if (!state.gunAiming[hand] || runtime.jobs[hand] != null)
                        continue;
                    var weapon = WeaponService.weapon(HandUseSystem.item(player, hand))
                            .orElse(null);
                    if (weapon == null)
                        continue;
                    // A weapon needing a bolt starts an operation instead of queueing shots.
                    if (WeaponService.magazine(HandUseSystem.item(player, hand)).needsBolt()) {
                        try (var view = HandContext.weapon(player, hand)) {
                            runtime.jobs[hand] = WeaponService.beginOperation(player, true);
                        }
                        continue;
                    }
                    WeaponComponents.Magazine magazine = WeaponService.magazine(HandUseSystem.item(player, hand));
                    boolean automatic = magazine.burst()
                            && weapon.alternateMode().equals("Automatic");
                    // Automatic mode queues nothing, because tick() fires while the trigger is
                    // held. Otherwise a ready weapon gets burstSize shots in "Burst" mode on a
                    // burst magazine, else 1; example: burstSize 3 queues 3. A weapon not ready
                    // gets 0.
                    runtime.queued[hand] = !automatic
                            && WeaponService.nextShotReady(HandUseSystem.item(player, hand),
                                    player.level().getGameTime())
                                    ? magazine.burst() && weapon.alternateMode().equals("Burst")
                                            ? weapon.burstSize()
                                            : 1
                                    : 0;
                }
            }
            if (!held)
                for (var source : runtime.sources)
                    WeaponService.releaseTrigger(source);
            runtime.trigger = held;
            runtime.intent = player.level().getGameTime();
            return;
        }
        // Reload and mode commands need sneaking and a released trigger, and they act on every
        // eligible weapon hand.
        if (!player.isShiftKeyDown() || runtime.trigger)
            return;
        for (int hand = 0; hand < 4; hand++) {
            if (!ExtraHands.available(player, hand)
                    || state.useActive[hand]
                    || state.reserved(hand)
                    || runtime.jobs[hand] != null)
                continue;
            var stack = HandUseSystem.item(player, hand);
            if (WeaponService.weapon(stack).isEmpty())
                continue;
            try (var view = HandContext.weapon(player, hand)) {
                // GUN_RELOAD starts a manual weapon operation, GUN_MODE switches fire mode.
                if (command == HandNetwork.GUN_RELOAD) {
                    // A null result means no operation started, so the hand's job and queue are
                    // left untouched.
                    var job = WeaponService.beginOperation(player, false);
                    if (job != null) {
                        runtime.jobs[hand] = job;
                        runtime.sources[hand] = stack;
                        runtime.queued[hand] = 0;
                    }
                } else if (command == HandNetwork.GUN_MODE) {
                    runtime.queued[hand] = 0;
                    WeaponService.changeMode(player);
                }
            }
        }
    }

    public static void tick(Player player) {
        if (player.level().isClientSide())
            return;
        var state = ExtraHands.state(player);
        var runtime = state.weapons;
        long now = player.level().getGameTime();
        boolean changed = false;
        // The trigger drops if no input arrived for more than 10 ticks: intent 100 keeps it held
        // through tick 110 and releases it at 111.
        if (now - runtime.intent > 10L) {
            runtime.trigger = false;
            for (var source : runtime.sources)
                WeaponService.releaseTrigger(source);
        }
        for (int hand = 0; hand < 4; hand++) {
            if (!state.gunAiming[hand] && runtime.jobs[hand] == null)
                continue;
            // Comparing the stack by identity with the aimed source catches any swap; the forced
            // finish then blocks use until release.
            if (PreventActionsAbility.blocked(player)
                    || !ExtraHands.available(player, hand)
                    || runtime.sources[hand] != HandUseSystem.item(player, hand)
                    || state.reserved(hand)) {
                HandUseSystem.finish(player, false);
                state.blockedUntilRelease = true;
                return;
            }
            try (var view = HandContext.weapon(player, hand)) {
                if (runtime.jobs[hand] != null) {
                    // A hand with a running operation never fires; it waits until the operation's
                    // finish tick, completes it, and skips firing for this tick.
                    if (now >= runtime.jobs[hand].finish()) {
                        WeaponService.completeOperation(player, runtime.jobs[hand]);
                        runtime.jobs[hand] = null;
                        changed = true;
                    }
                    continue;
                }
                if (!state.gunAiming[hand])
                    continue;
                var weapon = WeaponService.weapon(view.stack())
                        .orElse(null);
                if (weapon == null)
                    continue;
                boolean automatic = WeaponService.magazine(view.stack()).burst()
                        && weapon.alternateMode().equals("Automatic");
                // Automatic weapons fire every tick while the trigger is held; others fire one
                // queued shot per tick.
                if (automatic ? runtime.trigger : runtime.queued[hand] > 0) {
                    if (WeaponService.shootHand(player)) {
                        if (!automatic)
                            runtime.queued[hand]--;
                        changed = true;
                    } else if (WeaponService.magazine(view.stack()).rounds() == 0
                            || WeaponService.magazine(view.stack()).needsBolt()) {
                        runtime.queued[hand] = 0;
                    }
                }
            }
        }
        if (changed)
            state.changed();
    }

    private HandWeapons() {
    }
}
