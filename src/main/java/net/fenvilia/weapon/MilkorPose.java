/*
 * Holds the Milkor two-grip profile and solves its pose; GunMotion falls back to it when no other
 * family matches, and M26Pose and the support-arm scale share its LEFT_SHOULDER.
 */
package net.fenvilia.weapon;

import net.minecraft.world.phys.Vec3;

public final class MilkorPose {
	public static final double SCALE = 0.6;
	public static final Vec3 MAIN = new Vec3(0, -3.3, 6.7);
	public static final Vec3 SUPPORT = new Vec3(0, -3.4, -6.5);
	public static final Vec3 LEFT_SHOULDER = new Vec3(2, 21, -3);
	private static final TwoGripPose.Profile PROFILE = new TwoGripPose.Profile(
		SCALE, MAIN, SUPPORT, LEFT_SHOULDER, new Vec3(-6, 20, -8), 8, 9.6);

	private MilkorPose() {}

	public static MinigunPose.Pose solve(double pitch, double yaw) { return TwoGripPose.solve(pitch, yaw, PROFILE); }
}
