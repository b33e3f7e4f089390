package net.fenvilia.weapon;

import net.minecraft.world.phys.Vec3;

/** Model-space grip geometry shared by the arm poses and the weapon rig. */
public final class MinigunPose {
    public static final double SCALE = 0.85;
    public static final double LENGTH = 10, LEFT_LENGTH = 12;
    /** Minigun-root study coordinates. The root is unrotated; aim is applied around these points. */
    public static final Vec3 LEFT_SHOULDER = new Vec3(2, 21, -3);
    public static final Vec3 MAIN = new Vec3(0, 4.5, 12.8),
            SUPPORT = new Vec3(0, 5.5, -0.35);

    public record Pose(Vec3 main, Vec3 support,
                       float rightX, float rightZ, float leftX, float leftZ) {}

    private MinigunPose() {}

    /** Rotates by pitch around X, then by yaw around Y. */
    public static Vec3 orient(Vec3 v, double pitch, double yaw) {
        // Pitch is applied before yaw. Swapping the order changes the result for any non-zero
        // pitch.
        return v.xRot((float) Math.toRadians(pitch)).yRot((float) Math.toRadians(yaw));
    }

    private static final TwoGripPose.Profile PROFILE = new TwoGripPose.Profile(
            SCALE, MAIN, SUPPORT, LEFT_SHOULDER, new Vec3(-7, 13, 2), LENGTH, LEFT_LENGTH);

    public static Pose solve(double pitch, double yaw) {
        return TwoGripPose.solve(pitch, yaw, PROFILE);
    }

    /**
     * Takes a point's offset from the main grip, scales it by SCALE, orients it, then places it at
     * the solved main grip.
     */
    public static Vec3 anchor(double pitch, double yaw, Vec3 study) {
        return solve(pitch, yaw).main().add(
                orient(study.subtract(MAIN).scale(SCALE), pitch, yaw));
    }
}
