/*
 * Supplies Molang scripts with arm rotation angles and extension factors for a player's extra
 * hands and vanilla arms. Scripts reach these values either by property lookup through getProperty
 * and get, or through the @Binding methods, and both paths end in read, which dispatches on the
 * key string. For extra-hand slots, angle picks a pose by priority: gun aiming, active use,
 * reservation, HandMining, a running or fading action, and finally a swing. For vanilla arms,
 * normal does the same with a shorter list of cases. Nothing is cached except the wrapper objects,
 * so each value is rebuilt from game time plus partial tick on every read.
 */
package net.fenvilia.power.hand;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.weapon.GlockPose;
import net.threetag.palladium.logic.molang.EntityContext;

import team.unnamed.mocha.runtime.binding.Binding;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.ObjectProperty;
import team.unnamed.mocha.runtime.value.ObjectValue;
import team.unnamed.mocha.runtime.value.Value;

public final class HandPose implements ObjectValue {
    private final EntityContext context;
    /**
     * One wrapper per key, created on first lookup. It is marked non-constant so the runtime
     * re-reads value() instead of keeping the first result.
     */
    private final Map<String, ObjectProperty> properties = new HashMap<>();
    public HandPose(EntityContext context) { this.context = context; }

    public ObjectProperty getProperty(String key) { return properties.computeIfAbsent(key, k -> new ObjectProperty() { @Override public Value value() { return HandPose.this.get(k); } @Override public boolean constant() { return false; } }); }

    private final Map<String, Function<Object>> calls = new HashMap<>();
    /**
     * Caches one function object per key; calling it ignores its arguments and re-runs read with
     * the key.
     */
    public Value get(String key) { return calls.computeIfAbsent(key, k -> (execution, args) -> read(k)); }

    private Value read(String key) {
        // Checked before the Player test, so any living entity gets an extension value, while a
        // non-living entity falls through to 0.
        if (key.equals("extension") && context.entity() instanceof LivingEntity e) return Value.of(ExtraHands.extension(e, context.partialTick()));
        if (context.entity() instanceof Player p) {
            HandState state = ExtraHands.state(p);
            if (key.equals("right_extension")) return Value.of(normalExtension(p, false, context.partialTick()));
            if (key.equals("left_extension")) return Value.of(normalExtension(p, true, context.partialTick()));
            // Index 6 of "right_x" is the axis letter, so "right_y" passes 'y' to normal.
            if (key.equals("right_x") || key.equals("right_y") || key.equals("right_z")) return Value.of(normal(p, false, key.charAt(6), context.partialTick()));
            // Same scheme with the shorter prefix: index 5 of "left_z" is 'z'.
            if (key.equals("left_x") || key.equals("left_y") || key.equals("left_z")) return Value.of(normal(p, true, key.charAt(5), context.partialTick()));
            if (key.equals("support")) return Value.of(state.hasSupport() ? 1f : 0f);
            // Maps logical MAIN/OFF reservation to the physical right arm by handedness. A
            // right-handed player with MAIN reserved gets 1, and so does a left-handed player with
            // OFF reserved; the mainReserved case applies only when no support entry is set.
            if (key.equals("support_right")) return Value.of((state.reserved(HandState.MAIN) && p.getMainArm() == HumanoidArm.RIGHT) || (state.reserved(HandState.OFF) && p.getMainArm() == HumanoidArm.LEFT) || (!state.hasSupport() && ExtraHands.mainReserved(p) && p.getMainArm() == HumanoidArm.RIGHT) ? 1f : 0f);
            if (key.equals("support_left")) return Value.of((state.reserved(HandState.MAIN) && p.getMainArm() == HumanoidArm.LEFT) || (state.reserved(HandState.OFF) && p.getMainArm() == HumanoidArm.RIGHT) || (!state.hasSupport() && ExtraHands.mainReserved(p) && p.getMainArm() == HumanoidArm.LEFT) ? 1f : 0f);
            // Matches keys shaped like "h0_x": 'h', a digit, '_', and an axis. The slot is the
            // digit's offset from '0', so "h1_y" gives slot 1 and axis 'y'. Out-of-range slots are
            // left to angle, which returns 0.
            if (key.length() == 4 && key.charAt(0) == 'h' && key.charAt(2) == '_') {
                int slot = key.charAt(1) - '0';
                return Value.of(angle(p, slot, key.charAt(3), context.partialTick()));
            }
            // An unknown key for a player yields nil; a non-player gets 0 for every key except the
            // extension case above.
            return Value.nil();
        }
        return Value.of(0f);
    }

    @Binding(value = "extension", pure = false)
    public double extension() { return read("extension").getAsNumber(); }
    @Binding(value = "support", pure = false)
    public double support() { return read("support").getAsNumber(); }
    @Binding(value = "support_left", pure = false)
    public double support_left() { return read("support_left").getAsNumber(); }
    @Binding(value = "support_right", pure = false)
    public double support_right() { return read("support_right").getAsNumber(); }

    @Binding(value = "right_x", pure = false)
    public double right_x() { return read("right_x").getAsNumber(); }

    @Binding(value = "right_y", pure = false)
    public double right_y() { return read("right_y").getAsNumber(); }

    @Binding(value = "right_z", pure = false)
    public double right_z() { return read("right_z").getAsNumber(); }

    @Binding(value = "left_x", pure = false)
    public double left_x() { return read("left_x").getAsNumber(); }

    @Binding(value = "left_y", pure = false)
    public double left_y() { return read("left_y").getAsNumber(); }

    @Binding(value = "left_z", pure = false)
    public double left_z() { return read("left_z").getAsNumber(); }

    @Binding(value = "h0_x", pure = false)
    public double h0_x() { return read("h0_x").getAsNumber(); }

    @Binding(value = "h0_y", pure = false)
    public double h0_y() { return read("h0_y").getAsNumber(); }

    @Binding(value = "h0_z", pure = false)
    public double h0_z() { return read("h0_z").getAsNumber(); }

    @Binding(value = "h1_x", pure = false)
    public double h1_x() { return read("h1_x").getAsNumber(); }

    @Binding(value = "h1_y", pure = false)
    public double h1_y() { return read("h1_y").getAsNumber(); }

    @Binding(value = "h1_z", pure = false)
    public double h1_z() { return read("h1_z").getAsNumber(); }

    /**
     * Returns degrees for one axis of extra-hand slot slot, or 0 when the player has no definition
     * or the slot is outside its hands list.
     */
    public static float angle(Player p, int slot, char axis, float partial) {
        ExtraHandsAbility config = ExtraHands.definition(p); if (config == null || slot < 0 || slot >= config.hands.size()) return 0f; HandState inv = ExtraHands.state(p);
        boolean left = config.hands.get(slot).left();
        if (inv.gunAiming[slot]) return gunAngle(p, slot, left, axis, partial);
        if (inv.useActive[slot]) return useAngle(p, slot, left, axis, partial);
        // A hand reserved as support is held raised at -95 on x and 0 on the other axes.
        if (inv.reserved(slot)) return axis == 'x' ? -95f : 0f;
        // Any non-zero value from HandMining takes precedence over action and swing poses.
        float mining = HandMining.angle(p, slot, axis, left, partial); if (mining != 0f) return mining;
        // Blend ramps from 0 to 1 over 5 ticks after the action started; 2.5 ticks in, it is 0.5.
        float elapsed = (p.level().getGameTime() - inv.started[slot]) + partial, swing = (p.level().getGameTime() - inv.swung[slot]) + partial, blend = Math.clamp(elapsed / 5f, 0f, 1f);
        int action = inv.action[slot];
        // For 5 ticks after stop, an idle hand keeps drawing its previous action, scaled down by
        // fade. One tick after stopping, fade is 0.8, so a fully blended shield pose shows at -52
        // on x.
        if (action == HandState.IDLE) { float fade = 1f - Math.clamp(((p.level().getGameTime() - inv.stopped[slot]) + partial) / 5f, 0f, 1f); if (fade > 0f) { action = inv.previousAction[slot]; blend *= fade; } }
        // The x angle follows pitch: level aim gives -90, and looking up at pitch -30 gives -120.
        // The y angle follows head-to-body yaw plus a 12-degree inward offset.
        if (action == ExtraHands.BOW) return switch (axis) { case 'x' -> (-90f + p.getXRot()) * blend; case 'y' -> ((p.getYHeadRot() - p.yBodyRot) + (left ? 12 : -12)) * blend; case 'z' -> (left ? -20 : 20) * blend; default -> 0f; };
        if (action == ExtraHands.SHIELD) return switch (axis) { case 'x' -> -65f * blend; case 'y' -> (left ? 25 : -25) * blend; default -> 0f; };
        // A swing lasts 6 ticks on a half sine. At 3 ticks the arm peaks at -95 on x and ±20 on y.
        // Negative swing times give no pose.
        return swing >= 0 && swing < 6 ? (axis == 'x' ? (float) (-95 * Math.sin((swing / 6f) * Math.PI)) : axis == 'y' ? (float) ((left ? -20 : 20) * Math.sin((swing / 6f) * Math.PI)) : 0f) : 0f;
    }

    /**
     * True when a GlockPose item in the main hand drives this arm. The MAIN-side arm always
     * qualifies; the OFF-side arm qualifies only while the off hand is empty, not aiming, not
     * using and not reserved.
     */
    private static boolean modelOwned(Player p, boolean left) {
        if (!GlockPose.is(p.getMainHandItem())) return false;
        // Converts a physical side into a logical hand: the left arm of a left-handed player is
        // MAIN, and the left arm of a right-handed player is OFF.
        int source = (p.getMainArm() == HumanoidArm.LEFT) == left ? HandState.MAIN : HandState.OFF;
        HandState state = ExtraHands.state(p);
        return source == HandState.MAIN || (HandUseSystem.item(p, HandState.OFF).isEmpty() && !state.gunAiming[HandState.OFF] && !state.useActive[HandState.OFF] && !state.reserved(HandState.OFF));
    }

    private static float normalExtension(Player p, boolean left, float partial) {
        // Fades extension out as aiming proceeds; with aimProgress at 0.25, an arm owned by the
        // model gets 0.75 of the extension.
        return ExtraHands.extension(p, partial) * (modelOwned(p, left) ? 1f - GlockPose.aimProgress(p, partial) : 1f);
    }

    @Binding(value = "right_extension", pure = false)
    public double rightExtension() { return read("right_extension").getAsNumber(); }

    @Binding(value = "left_extension", pure = false)
    public double leftExtension() { return read("left_extension").getAsNumber(); }

    /**
     * The pose for a vanilla arm. The gun pose is scaled by the same aim fade as normalExtension.
     * Otherwise the order is mining, reservation, active use, and 0 when none of these apply.
     */
    public static float normal(Player p, boolean left, char axis, float partial) {
        int source = (p.getMainArm() == HumanoidArm.LEFT) == left ? HandState.MAIN : HandState.OFF;
        if (ExtraHands.state(p).gunAiming[source]) return gunAngle(p, source, left, axis, partial) * (modelOwned(p, left) ? 1f - GlockPose.aimProgress(p, partial) : 1f);
        float mining = HandMining.angle(p, source, axis, left, partial); if (mining != 0f) return mining;
        return ExtraHands.state(p).reserved(source) ? (axis == 'x' ? -95 : 0) : ExtraHands.state(p).useActive[source] ? useAngle(p, source, left, axis, partial) : 0f;
    }

    private static float gunAngle(Player p, int hand, boolean left, char axis, float partial) {
        // The gun pose ramps in over 6 ticks from gunStarted, one tick slower than the use and
        // action ramps.
        float blend = Math.clamp(((p.level().getGameTime() - ExtraHands.state(p).gunStarted[hand]) + partial) / 6f, 0f, 1f);
        return (axis == 'x' ? -90f + p.getXRot() : axis == 'y' ? p.getYHeadRot() - p.yBodyRot : axis == 'z' ? (left ? -20 : 20) : 0f) * blend;
    }

    private static float useAngle(Player p, int hand, boolean left, char axis, float partial) {
        HandState state = ExtraHands.state(p);
        ItemStack stack = HandUseSystem.item(p, hand);
        float blend = Math.clamp(((p.level().getGameTime() - state.useStarted[hand]) + partial) / 5f, 0f, 1f);
        // Checked before the use animation, so any stack with BLOCKS_ATTACKS gets the shield pose
        // whatever animation it reports.
        if (stack.has(DataComponents.BLOCKS_ATTACKS)) return (axis == 'x' ? -65 : axis == 'y' ? (left ? 25 : -25) : 0) * blend;
        return switch (stack.getUseAnimation()) {
            case BOW, CROSSBOW -> (axis == 'x' ? -90f + p.getXRot() : axis == 'y' ? p.getYHeadRot() - p.yBodyRot + (left ? 12 : -12) : axis == 'z' ? (left ? -20 : 20) : 0f) * blend;
            case EAT, DRINK, TOOT_HORN, SPYGLASS -> (axis == 'x' ? -70 : axis == 'y' ? (left ? 25 : -25) : 0) * blend;
            // Raises the arm to -160 on x only; the y and z axes stay at 0.
            case SPEAR -> (axis == 'x' ? -160 : 0) * blend;
            default -> 0f;
        };
    }
}
