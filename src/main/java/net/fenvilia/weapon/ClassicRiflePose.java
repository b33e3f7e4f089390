/*
 * Recognizes the two rifle weapon ids and maps each to a fixed TwoGripPose.Profile, handing the
 * pose solving to TwoGripPose.solve; the entity overload only looks up the main-hand weapon id
 * first.
 */
package net.fenvilia.weapon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Two-grip poses for the M4 carbine and the SSG 08. */
public final class ClassicRiflePose {

    public static final double M4_SCALE = 0.53;
    public static final Vec3 M4_MAIN = new Vec3(0.0, 8.1039806115, 1.2885355526);
    public static final Vec3 M4_SUPPORT = new Vec3(0.0, 14.0, -14.82);
    public static final Vec3 M4_MUZZLE = new Vec3(0.0, 14.864, -27.24);
    public static final Vec3 M4_SIGHT = new Vec3(0.0, 19.314, 0.28);
    /**
     * Shares MilkorPose.LEFT_SHOULDER and the trailing vector and numbers with the SSG profile;
     * only scale and grip points differ.
     */
    private static final TwoGripPose.Profile M4_PROFILE = new TwoGripPose.Profile(
            M4_SCALE, M4_MAIN, M4_SUPPORT, MilkorPose.LEFT_SHOULDER,
            new Vec3(-5.4, 22.0, -10.0), 10.0, 12.5);

    public static final double SSG_SCALE = 0.60;
    public static final Vec3 SSG_MAIN = new Vec3(0.0, 5.0092849267, 5.5120120859);
    public static final Vec3 SSG_SUPPORT = new Vec3(0.0, 7.568, -6.5);
    public static final Vec3 SSG_MUZZLE = new Vec3(0.0, 9.378, -30.688);
    public static final Vec3 SSG_SIGHT = new Vec3(0.0, 12.25, 4.276);
    private static final TwoGripPose.Profile SSG_PROFILE = new TwoGripPose.Profile(
            SSG_SCALE, SSG_MAIN, SSG_SUPPORT, MilkorPose.LEFT_SHOULDER,
            new Vec3(-5.4, 22.0, -10.0), 10.0, 12.5);

    private ClassicRiflePose() {
    }

    /**
     * False for stacks that carry no weapon.
     */
    public static boolean is(ItemStack stack) {
        return WeaponService.weapon(stack).map(w -> w.id().equals("fenvilia:m4_carbine")
                || w.id().equals("fenvilia:ssg_08")).orElse(false);
    }

    /**
     * Any other id throws, so callers are expected to check is() first.
     */
    public static TwoGripPose.Profile profile(String weapon) {
        if (weapon.equals("fenvilia:m4_carbine")) return M4_PROFILE;
        if (weapon.equals("fenvilia:ssg_08")) return SSG_PROFILE;
        throw new IllegalArgumentException("Not a classic rifle: " + weapon);
    }

    /** Solves the pose for a weapon id without needing an entity. */
    public static MinigunPose.Pose solve(String weapon, double pitch, double yaw) {
        return TwoGripPose.solve(pitch, yaw, profile(weapon));
    }

    /**
     * Throws NoSuchElementException when the main hand holds no weapon and
     * IllegalArgumentException for any other weapon, so check is(entity.getMainHandItem()) before
     * calling.
     */
    public static MinigunPose.Pose solve(LivingEntity entity, double pitch, double yaw) {
        return solve(WeaponService.weapon(entity.getMainHandItem()).orElseThrow().id(), pitch, yaw);
    }
}
