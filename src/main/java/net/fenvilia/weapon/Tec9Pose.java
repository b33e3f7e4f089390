package net.fenvilia.weapon;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/** Two-grip pose for the TEC-9, and placement of its muzzle and casing effects on the posed gun. */
public final class Tec9Pose {
    /** Scale of the gun model. */
    public static final double SCALE = 0.38;

    /** Main-hand grip point in model units. */
    public static final Vec3 MAIN  = new Vec3(0, -0.1, 10.9);

    /** Support-hand grip point in model units. */
    public static final Vec3 SUPPORT = new Vec3(0, 0.1, -2.1);

    /**
     * The left shoulder point is shared with MilkorPose. The last two numbers are the right and
     * left arm lengths, 10 and 11.5 model units.
     */
    private static final TwoGripPose.Profile PROFILE = new TwoGripPose.Profile(
            SCALE, MAIN, SUPPORT, MilkorPose.LEFT_SHOULDER, new Vec3(-4, 19, -8), 10.0, 11.5);
    private Tec9Pose() {}

    /** Is the item the TEC-9? */
    public static boolean is(ItemStack stack) {
        // Compares the weapon id; a stack that is not a known weapon gives false.
        return WeaponService.weapon(stack).map(weapon ->
                weapon.id().equals("fenvilia:tec_9"))
                .orElse(false);
    }

    /** Arm pose for the given pitch and yaw in degrees. */
    public static MinigunPose.Pose solve(double pitch, double yaw) {
        return TwoGripPose.solve(pitch, yaw, PROFILE);
    }

    /** Maps a point on the gun model to world space, following the aim animation and recoil. */
    public static Vec3 point(LivingEntity e, Vec3 study) {
        // When the aim ability is missing, the aim progress jumps straight between 0 and 1
        // according to whether the entity is aiming, instead of easing.
        AbilityInstance<?> aim = AbilityReference.parse(
                "fenvilia:items/weapons/guns/tec_9#aim").getInstance(e);
        double progress = aim == null ? (WeaponService.isAiming(e) ? 1 : 0)
                : aim.getAnimationTimerProgressEased(0);
        // Unaimed, the gun rests at 25 degrees of pitch. Aimed, it follows the head, and recoil
        // lifts it by 1.2 degrees per unit. At progress 0.5 and head pitch 0 this gives 12.5.
        double pitch = 25 * (1 - progress) + e.getXRot() * progress - 1.2 * GunMotion.recoil(e, 0);
        // Head yaw relative to the body, wrapped to the range -180 to 180 and faded in with aim,
        // so an unaimed gun points along the body.
        double arc = Mth.wrapDegrees(e.getYHeadRot() - e.yBodyRot) * progress;

        Vec3 local = solve(pitch, arc).main().add(
                MinigunPose.orient(study.subtract(MAIN).scale(SCALE), pitch, arc));
        double s = e.getAttributeValue(Attributes.SCALE);
        // Model space has z flipped and uses 16 units per block, scaled by the entity's size. It
        // is then turned by body yaw and moved to the entity's position. Crouching lowers the
        // result by 3.2 units.
        return local.multiply(1, 1, -1).scale(s / 16)
                .yRot((float) -Math.toRadians(e.yBodyRot))
                .add(e.position())
                .add(0, e.isCrouching() ? -3.2 * s / 16 : 0, 0);
    }

    /** Muzzle smoke and an ejected bullet casing. */
    public static void feedback(LivingEntity e) {
        GunEffects.send(e, point(e, new Vec3(0, 5.5, -14.9)),
                new Vec3(0, 0.01, 0), "minecraft:smoke", 3);
        // The casing leaves the ejection port on the right side of the gun.
        double arc = Mth.wrapDegrees(e.getYHeadRot() - e.yBodyRot);
        // The ejection velocity follows only head pitch and yaw, not the aim easing, and gets the
        // same z flip and body turn as the model points.
        Vec3 eject = MinigunPose.orient(new Vec3(0.13, 0.09, 0.025), e.getXRot(), arc)
                .multiply(1, 1, -1).yRot((float) -Math.toRadians(e.yBodyRot));
        GunEffects.send(e, point(e, new Vec3(1.75, 5.9, 3.5)),
                eject, "fenvilia:bullet_casing", 1);
    }
}
