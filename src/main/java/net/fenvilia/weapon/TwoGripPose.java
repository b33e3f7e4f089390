package net.fenvilia.weapon;

import net.minecraft.world.phys.Vec3;

/** Two-grip solve: the support hand is fixed to the gun relative to the main hand and turns with
 *  pitch and yaw; the right arm is solved so the left arm can reach the support grip, bending
 *  toward the profile's preferred point. */
public final class TwoGripPose {
    public record Profile(double scale, Vec3 main, Vec3 support, Vec3 leftShoulder,
                          Vec3 preferred, double rightLength, double leftLength) {}

    private TwoGripPose() {}

    public static MinigunPose.Pose solve(double pitch, double arc, Profile profile) {
        // Main-to-support offset of the gun, rotated with the aim.
        Vec3 grip = MinigunPose.orient(profile.support().subtract(profile.main()).scale(profile.scale()), pitch, arc);

        // Fixed right shoulder, in the same model units as the profile points.
        Vec3 shoulder = new Vec3(-5, 22, 0);
        Vec3 offset = profile.leftShoulder().subtract(shoulder).subtract(grip);
        double dSq = offset.lengthSqr();
        double d = Math.sqrt(dSq);
        // The left reach is clamped into the triangle's valid range so the circle intersection
        // exists. For arms 10 and 11.5, it must lie between |10 - d| and 10 + d.
        double supportR = Math.clamp(profile.leftLength(), Math.abs(profile.rightLength() - d) + 1e-5,
                profile.rightLength() + d - 1e-5);
        // The fraction of offset to the centre of the circle on which the main hand can lie. For d
        // = 10 and both reaches equal to 10, it is 0.5.
        double along = (dSq + profile.rightLength() * profile.rightLength() - supportR * supportR) / (2 * dSq);
        Vec3 centre = offset.scale(along);
        Vec3 wanted = profile.preferred().subtract(shoulder).subtract(centre);
        // Of the preferred point, only the part at right angles to offset is kept, so the elbow
        // bends toward it around the circle.
        Vec3 ring = wanted.subtract(offset.scale(wanted.dot(offset) / dSq)).normalize();
        // Radius of that circle, held at 0 or above so rounding cannot take the square root of a
        // negative number.
        double height = Math.sqrt(Math.max(0, profile.rightLength() * profile.rightLength() - centre.lengthSqr()));
        Vec3 arm = centre.add(ring.scale(height));
        Vec3 main = shoulder.add(arm);
        Vec3 support = main.add(grip);
        Vec3 toSupport = support.subtract(profile.leftShoulder());
        return new MinigunPose.Pose(main, support,
                pitchOf(arm, profile.rightLength()), yawOf(arm),
                pitchOf(toSupport, supportR), yawOf(toSupport));
    }

    private static float pitchOf(Vec3 vector, double length) {
        // The length passed is the arm length, so the ratio stays within -1 to 1 except for
        // rounding, and the clamp keeps asin defined.
        return (float) Math.toDegrees(Math.asin(Math.clamp(vector.z / length, -1, 1)));
    }

    private static float yawOf(Vec3 vector) {
        return (float) Math.toDegrees(Math.atan2(-vector.x, -vector.y));
    }
}
