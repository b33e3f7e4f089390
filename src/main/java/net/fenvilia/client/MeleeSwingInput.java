package net.fenvilia.client;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.ability.MeleeSwingAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Plays Melee Swing arm animations when a click swings the empty hand.
 *
 * <p>Listens at {@code LOWEST} priority so a click already cancelled by
 * another listener plays no swing.
 */
final class MeleeSwingInput {
    /**
     * Per-player swing state: the Melee Swing modes currently enabled, keyed by ability instance
     * identity, and which arm the next alternating swing uses.
     */
    private static final class State {
        final Map<AbilityInstance<?>, MeleeSwingAbility.Mode> modes = new IdentityHashMap<>();
        boolean nextLeft;
    }

    /** Weak players release their state across reconnects and world swaps. */
    private static final Map<LivingEntity, State> ACTIVE = new WeakHashMap<>();

    static void register() {
        // Enabling adds the instance's mode; disabling removes it and drops the player's state
        // once no mode remains, so an entry in ACTIVE always has at least one mode.
        MeleeSwingAbility.receiver = (entity, instance, mode, enabled) -> {
            if (enabled) {
                ACTIVE.computeIfAbsent(entity, key -> new State()).modes.put(instance, mode);
            } else {
                State state = ACTIVE.get(entity);
                if (state != null) {
                    state.modes.remove(instance);
                    if (state.modes.isEmpty()) {
                        ACTIVE.remove(entity);
                    }
                }
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MeleeSwingInput::attack);
    }

    private static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        // Attack clicks that would not swing a hand, or that an earlier listener cancelled, are
        // left alone.
        if (event.isCanceled() || !event.isAttack() || !event.shouldSwingHand()) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Swings only on an empty main hand, while actions are not prevented, and never when the
        // crosshair is on a block, so block breaking keeps the vanilla swing.
        if (player == null
                || !player.getMainHandItem().isEmpty()
                || PreventActionsAbility.blocked(player)
                || (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK)) {
            return;
        }
        State state = ACTIVE.get(player);
        if (state == null) return;

        // Only the first registered mode is used, so one click plays one swing.
        MeleeSwingAbility.Mode mode = state.modes.values().iterator().next();
        InteractionHand hand = mode.hand(player.getMainArm(), state.nextLeft);

        // swing() need not start the animation, so only flip the alternating arm
        // when this swing actually started on the chosen hand.
        event.setSwingHand(false);
        player.swing(hand);
        if (mode == MeleeSwingAbility.Mode.ALTERNATE
                && player.swingTime < 0 && player.swingingArm == hand) {
            state.nextLeft = !state.nextLeft;
        }
    }
}
