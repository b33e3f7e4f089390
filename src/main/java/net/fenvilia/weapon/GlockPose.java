/*
 * Builds the Glock 18 pose by rotating one fixed main-hand reach around a shoulder point; the
 * reach is taken from TwoGripPose at level aim. The support grip then hangs off the main grip, and
 * arm angles are derived for both. point() blends between a lowered stance and the look direction
 * by an aim progress read from two ability animation timers, then adds recoil before mapping a
 * model point to world space.
 */
package net.fenvilia.weapon;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.ability.AbilityReference;

/** Two-grip pose for the Glock 18. */
public final class GlockPose {

    public static final double SCALE = 0.50;
    public static final Vec3 MAIN = new Vec3(0, -0.30, 3.95);
    public static final Vec3 SUPPORT = new Vec3(0.85, -0.05, 3.45);
    private static final TwoGripPose.Profile PROFILE = new TwoGripPose.Profile(SCALE, MAIN, SUPPORT,
            MilkorPose.LEFT_SHOULDER, new Vec3(-4.00, 19.0, -8.0), 10.0, 11.5);

    private GlockPose() {
    }

    public static boolean is(ItemStack stack) {
        return WeaponService.weapon(stack).map(w -> w.id().equals("fenvilia:glock_18")).orElse(false);
    }

    /** Shoulder-relative reach of the main hand at level aim, reused for every held pitch. */
    private static final Vec3 SHOULDER = new Vec3(-5.0, 22.0, 0.0);
    /**
     * Static fields initialise in textual order, so PROFILE and SHOULDER must stay above this
     * line.
     */
    private static final Vec3 LEVEL_REACH = TwoGripPose.solve(0, 0, PROFILE).main().subtract(SHOULDER);

    private static final AbilityReference AIM =
            AbilityReference.parse("fenvilia:items/weapons/guns/glock_18#aim");
    private static final AbilityReference HAND_AIM =
            AbilityReference.parse("fenvilia:items/weapons/guns/glock_18#multi_hand_aim");

    public static float aimProgress(LivingEntity actor, float partialTick) {
        var aim = AIM.getInstance(actor);
        var hands = HAND_AIM.getInstance(actor);
        // Either ability alone raises the gun; a missing instance counts as 0.
        return Math.max(aim == null ? 0 : aim.getAnimationTimerProgressEased(partialTick),
                hands == null ? 0 : hands.getAnimationTimerProgressEased(partialTick));
    }

    /** Rotates the fixed level reach around the shoulder by the aim angles. */
    public static MinigunPose.Pose solve(double aimPitch, double offsetYaw) {
        Vec3 reach = MinigunPose.orient(LEVEL_REACH, aimPitch, offsetYaw);
        Vec3 main = SHOULDER.add(reach);
        // The support offset turns with the same angles, so the grips keep their spacing.
        Vec3 support = main.add(MinigunPose.orient(SUPPORT.subtract(MAIN).scale(SCALE), aimPitch, offsetYaw));
        Vec3 supportReach = support.subtract(MilkorPose.LEFT_SHOULDER);
        return new MinigunPose.Pose(main, support, armX(reach), armZ(reach),
                armX(supportReach), armZ(supportReach));
    }

    private static float armX(Vec3 direction) {
        // Arc sine of the z share of the direction: (0, −1, 1) gives 45°. The clamp guards against
        // rounding past ±1.
        return (float) Math.toDegrees(Math.asin(Math.clamp(direction.z / direction.length(), -1, 1)));
    }

    private static float armZ(Vec3 direction) {
        // Sideways swing measured from straight down: (0, −1, 0) gives 0° and (−1, −1, 0) gives
        // 45°.
        return (float) Math.toDegrees(Math.atan2(-direction.x, -direction.y));
    }

    /** Maps one base-frame muzzle or casing source through current aim, recoil, and player scale. */
    public static Vec3 point(LivingEntity actor, Vec3 model) {
        double aim = aimProgress(actor, 0);
        // Pitch eases from 25° when lowered to the look pitch at full aim, minus 1.2 per recoil
        // unit; aim 0.5 with look pitch −10 gives 7.5 before recoil.
        double pitch = 25.0 * (1 - aim) + actor.getXRot() * aim
                - 1.2 * GunMotion.recoil(actor, 0);
        // Unaimed, the gun stays on the body's forward axis.
        double yaw = Mth.wrapDegrees(actor.getYHeadRot() - actor.yBodyRot) * aim;
        Vec3 local = solve(pitch, yaw).main().add(MinigunPose.orient(
                model.subtract(MAIN).scale(SCALE), pitch, yaw));
        double size = actor.getAttributeValue(Attributes.SCALE);
        return local.multiply(1, 1, -1).scale(size / 16.0).yRot((float) -Math.toRadians(actor.yBodyRot))
                .add(actor.position()).add(0, actor.isCrouching() ? -3.2 * size / 16.0 : 0.0, 0);
    }
}
