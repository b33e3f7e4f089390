/*
 * Routes server-side item use across four hand slots: index 2 is the vanilla main hand, 3 the off
 * hand, and 0 and 1 the extra hands, with item() resolving each index to its stack. attempt()
 * validates a client mouse request, then walks the hands in ORDER and either starts gun aiming
 * through HandWeapons or runs the vanilla interaction inside a HandUseScope for that hand. All
 * state lives in the per-player ExtraHands state: useActive, useStack, useStarted and supportHands
 * are read by tick(), cancelSource(), finish() and blocking(). Two-handed items (bow or crossbow
 * animations) must claim a free support hand, which is released when use stops.
 */
package net.fenvilia.power.hand;

import java.util.Arrays;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.mixin.HandUseAccess;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.weapon.WeaponService;

public final class HandUseSystem {
    // Vanilla main hand (2) and off hand (3) first, then the extra hands.
    private static final int[] ORDER = {
        2,
        3,
        0,
        1
    };

    /**
     * Vanilla hands go through EquipmentBay.effective, so the stack seen here may differ from the
     * player's plain hand item; extra hands read their own slot.
     */
    public static ItemStack item(Player player, int hand) {
        return hand == 2
            ? EquipmentBay.effective(player, InteractionHand.MAIN_HAND)
            : hand == 3
                ? EquipmentBay.effective(player, InteractionHand.OFF_HAND)
                : ExtraHands.state(player).getItem(hand);
    }

    /**
     * Only the bow and crossbow use animations count as two-handed; these items need a free
     * support hand before use can start.
     */
    public static boolean twoHanded(ItemStack stack) {
        var animation = stack.getUseAnimation();
        return animation == ItemUseAnimation.BOW || animation == ItemUseAnimation.CROSSBOW;
    }

    public static boolean reserved(Player player, int hand) {
        return ExtraHands.state(player).reserved(hand);
    }

    // SHIELD: blocking, BOW: two-handed use, 3: plain use
    public static int kind(ItemStack stack) {
        return stack.has(DataComponents.BLOCKS_ATTACKS)
            ? ExtraHands.SHIELD
            : twoHanded(stack)
                ? ExtraHands.BOW
                : 3;
    }

    /**
     * Called when a hand's use starts or stops; it keeps the start tick, the extra-hand action and
     * the support link in step with useActive.
     */
    public static void flag(Player player, int hand, boolean active) {
        var state = ExtraHands.state(player);

        // The start tick is recorded only on an inactive-to-active transition, so repeated active
        // flags do not restart the blocking delay checked in blocking().
        if (active && !state.useActive[hand]) {
            state.useStarted[hand] = player.level().getGameTime();
        }

        state.useActive[hand] = active;

        // Only extra hands (0 and 1) mirror the use into action and started, using kind() of the
        // held stack.
        if (hand < 2) {
            if (active) {
                state.action[hand] = kind(item(player, hand));
                state.started[hand] = state.useStarted[hand];
            } else {
                state.stop(hand);
            }
        }

        if (!active) {
            // Ending a use frees whatever hand was supporting it, so that hand can be picked again
            // by support().
            state.supportHands[hand] = -1;
        }
    }

    /**
     * Picks a free hand to steady a two-handed item held in source, or returns -1 if none
     * qualifies.
     */
    private static int support(Player player, int source) {
        var state = ExtraHands.state(player);
        // Without extra hands only the opposite vanilla hand can help: source 2 asks for 3, and
        // any other source asks for 2.
        if (ExtraHands.count(player) == 0) {
            int hand = source == 2
                ? 3
                : 2;
            return ExtraHands.available(player, hand)
                && !state.useActive[hand]
                && !state.gunAiming[hand]
                && !state.reserved(hand) ? hand : -1;
        }

        // Three passes rank candidates: pass 0 prefers a hand holding a one-handed weapon, pass 1
        // an empty hand, pass 2 any hand not holding a shield or two-handed item. Within a pass
        // ORDER decides.
        for (int pass = 0; pass < 3; pass++) {
            for (int hand : ORDER) {
                if (!ExtraHands.available(player, hand)
                    || hand == source
                    || state.useActive[hand]
                    || state.gunAiming[hand]
                    || state.reserved(hand)) {
                    continue;
                }

                var stack = item(player, hand);
                if (pass == 0
                    && stack.has(DataComponents.WEAPON)
                    && !stack.has(DataComponents.BLOCKS_ATTACKS)
                    && !twoHanded(stack)) {
                    return hand;
                }
                if (pass == 1
                    && stack.isEmpty()
                    && (hand >= 2 || state.hotbarSlot(hand) >= 0)) {
                    return hand;
                }
                if (pass == 2
                    && !stack.has(DataComponents.BLOCKS_ATTACKS)
                    && !twoHanded(stack)) {
                    return hand;
                }
            }
        }

        return -1;
    }

    /**
     * Handles one use click from the client and tries each hand in ORDER until a break condition
     * stops the loop.
     */
    public static void attempt(ServerPlayer player, HandNetwork.Mouse request) {
        if (((ExtraHands.count(player) == 0 && !EquipmentBay.any(player))
            || !player.isAlive()
            || player.isSpectator()
            || PreventActionsAbility.blocked(player))) {
            return;
        }
        // Any open container other than the player inventory aborts the click.
        if (player.containerMenu != player.inventoryMenu) return;

        var state = ExtraHands.state(player);
        // Set after a forced stop in tick(); cleared only by finish(), so use cannot resume until
        // the button is released.
        if (state.blockedUntilRelease) return;
        if (!Double.isFinite(request.point().x)
            || !Double.isFinite(request.point().y)
            || !Double.isFinite(request.point().z)) {
            return;
        }

        BlockHitResult block = request.block();
        Entity entity = request.entityId() < 0 ? null : player.level().getEntity(request.entityId());
        if (block != null) {
            if (!player.level().hasChunkAt(block.getBlockPos())
                || !player.level().getWorldBorder().isWithinBounds(block.getBlockPos())
                || !player.isWithinBlockInteractionRange(block.getBlockPos(), 1.0)
                || player.level().getServer().isUnderSpawnProtection(player.level(), block.getBlockPos(), player)
                || !player.level().mayInteract(player, block.getBlockPos())) {
                return;
            }
            // The hit point must lie within just over a block of the block centre on every axis;
            // the negated comparison also rejects NaN. Example: an offset of 0.5 passes, and an
            // offset of 1.2 rejects the request.
            var off = block.getLocation().subtract(Vec3.atCenterOf(block.getBlockPos()));
            if (!(Math.abs(off.x) < 1.0000001) || !(Math.abs(off.y) < 1.0000001) || !(Math.abs(off.z) < 1.0000001)) {
                return;
            }
        }
        // A positive entity id must resolve to another entity in reach, with the hit point inside
        // its box grown by one block.
        if (request.entityId() >= 0
            && (entity == null
                || entity == player
                || !player.isWithinEntityInteractionRange(entity, 0.0)
                || !entity.getBoundingBox().inflate(1.0).contains(request.point()))) {
            return;
        }

        boolean done = false;
        for (int hand : ORDER) {
            if (!ExtraHands.available(player, hand) || state.useActive[hand] || reserved(player, hand)) continue;

            var stack = item(player, hand);
            // An empty stack is skipped except in the vanilla main hand, which can still interact
            // bare-handed with blocks and entities.
            if ((stack.isEmpty() && hand != 2)
                || !stack.isItemEnabled(player.level().enabledFeatures())
                || player.getCooldowns().isOnCooldown(stack)) {
                continue;
            }
            // A two-handed item with no free support hand is skipped, and the next hand in ORDER
            // is tried.
            int support = twoHanded(stack) ? support(player, hand) : -1;
            if (twoHanded(stack) && support < 0) continue;
            if (WeaponService.weapon(stack).isPresent()) {
                HandWeapons.aim(player, hand);
                done = true;
                // Without extra hands only the first weapon starts aiming; with extra hands every
                // hand holding a weapon aims together.
                if (ExtraHands.count(player) == 0) break;
                continue;
            }

            var result = InteractionResult.PASS;
            boolean blockInteraction = false;
            // The scope makes the vanilla calls below act on this hand; the context reports which
            // hand they see and whether a block interaction happened.
            try (var view = new HandUseScope(player, hand)) {
                var context = HandContext.of(player);
                if (entity != null) result = player.interactOn(entity, context.hand(), request.point().subtract(entity.position()));
                else if (block != null) {
                    result = player.gameMode.useItemOn(player, player.level(), stack, context.hand(), block);
                    blockInteraction = context.blockInteraction;
                }
                // If the entity or block interaction did not consume the action, a plain item use
                // is tried on the same hand.
                if (!result.consumesAction() && !stack.isEmpty()) result = player.gameMode.useItem(player, player.level(), stack, context.hand());
            }
            // The support hand is stored only once the use has actually started, which flag()
            // records in useActive.
            if (state.useActive[hand] && twoHanded(stack)) state.supportHands[hand] = support;

            if (result.consumesAction()) {
                done = true;
                if (hand < 2) ExtraHands.swung(player, hand);
                else player.swing(hand == 2 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            }
            // The loop stops after a block interaction, after a menu opens, or, without extra
            // hands, after the first consumed action, matching vanilla's single use per click.
            if (blockInteraction || player.containerMenu != player.inventoryMenu || (ExtraHands.count(player) == 0 && result.consumesAction())) break;
        }
        if (state.refresh() || done) state.changed();
    }

    /**
     * Server-only per-tick step for every active use; any invalid hand ends all uses and sets
     * blockedUntilRelease.
     */
    public static void tick(Player player) {
        if (player.level().isClientSide()) return;
        var state = ExtraHands.state(player);
        boolean changed = false;
        for (int hand = 0; hand < 4; hand++) {
            if (!state.useActive[hand]) continue;
            // The held stack is compared by identity, so swapping to any other stack instance,
            // even an equal one, cancels the use.
            if (PreventActionsAbility.blocked(player)
                || state.useStack[hand] != item(player, hand)
                || item(player, hand).isEmpty()) {
                finish(player, false);
                state.blockedUntilRelease = true;
                return;
            }
            try (var view = new HandUseScope(player, hand)) {
                ((HandUseAccess) player).fenvilia$tickUse();
            }
            // A use that ended during its own tick still needs a state sync.
            if (!state.useActive[hand]) changed = true;
        }
        if (changed) state.changed();
    }

    /**
     * Stops the given hand and every hand whose support is that hand, then clears their aim and
     * weapon job.
     */
    public static void cancelSource(Player player, int hand) {
        if (!player.hasData(ExtraHands.STATE) || player.level().isClientSide()) return;
        var state = ExtraHands.state(player);
        for (int item = 0; item < 4; item++) {
            if (item != hand && state.supportHands[item] != hand) continue;
            if (state.useActive[item]) {
                try (var view = new HandUseScope(player, item)) {
                    player.stopUsingItem();
                }
            }
            state.gunAiming[item] = false;
            WeaponService.cancelOperation(state.weapons.jobs[item]);
            state.weapons.jobs[item] = null;
            state.weapons.queued[item] = 0;
            state.weapons.sources[item] = ItemStack.EMPTY;
            state.supportHands[item] = -1;
        }
        state.changed();
    }

    /**
     * Ends every active use and weapon action; with release true, each use whose stack is
     * unchanged and not blocked is released as a normal finish, otherwise it is stopped.
     */
    public static void finish(Player player, boolean release) {
        if (!player.hasData(ExtraHands.STATE) || player.level().isClientSide()) return;
        var state = ExtraHands.state(player);
        boolean changed = state.hasSupport() || HandWeapons.aiming(player);
        // Weapon jobs are cancelled only when this is not a normal release.
        HandWeapons.stop(player, !release);
        for (int hand = 0; hand < 4; hand++) {
            if (!state.useActive[hand]) continue;
            changed = true;
            try (var view = new HandUseScope(player, hand)) {
                if (release
                    && state.useStack[hand] == item(player, hand)
                    && !PreventActionsAbility.blocked(player)) {
                    player.releaseUsingItem();
                } else {
                    player.stopUsingItem();
                }
            }
        }
        // Clearing this flag is what re-enables attempt() after a forced stop.
        state.blockedUntilRelease = false;
        Arrays.fill(state.supportHands, -1);
        if (state.refresh() || changed) state.changed();
    }

    /**
     * Returns the first actively used stack with BLOCKS_ATTACKS that has passed its block delay,
     * or null. Example: started at tick 100 with a delay of 5, it blocks from tick 105. The stack
     * identity check applies on the server only.
     */
    public static ItemStack blocking(Player player) {
        var state = ExtraHands.state(player);
        for (int hand : ORDER) {
            var stack = item(player, hand);
            BlocksAttacks blocks = stack.get(DataComponents.BLOCKS_ATTACKS);
            if (state.useActive[hand]
                && blocks != null
                && (player.level().isClientSide() || state.useStack[hand] == stack)
                && !player.getCooldowns().isOnCooldown(stack)
                && player.level().getGameTime() - state.useStarted[hand] >= blocks.blockDelayTicks()) {
                return stack;
            }
        }
        return null;
    }

    private HandUseSystem() {
    }
}
