package net.fenvilia.power.exosuit;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Arm rotation and emitter positions for arm-mounted weapons. */
public final class ArmWeaponPose {
	public static Quaternionf rotation(int side, float pitch, float yaw) {
		// Body-relative yaw, then pitch, then a quarter turn about Y so each arm points sideways:
		// +90 degrees left, -90 degrees right.
		return new Quaternionf().rotationY(yaw).rotateX(pitch).rotateY(side == 0 ? (float) (Math.PI / 2) : (float) (-Math.PI / 2));
	}

	/** Euler angles of the arm rotation, in ZYX order. */
	public static Vector3f angles(int side, float pitch, float yaw) {
		return rotation(side, pitch, yaw).getEulerAnglesZYX(new Vector3f());
	}

	/** Transforms a model-space point (in pixels) through the arm rotation, the left +5/right -5 shoulder offset
	 *  and the body yaw into a world position. */
	public static Vec3 origin(LivingEntity entity, int side, float x, float y, float z) {
		// Pitch is shifted by -90 degrees so that looking level points the arm's +Y axis forward.
		float pitch = (float) Math.toRadians(entity.getXRot() - 90), yaw = (float) Math.toRadians(net.minecraft.util.Mth.wrapDegrees(entity.getYRot() - entity.yBodyRot));
		Vector3f local = rotation(side, pitch, yaw).transform(new Vector3f(x, y, z));
		// Pixels are turned into blocks by dividing by 16. Y and Z are flipped into entity space,
		// and crouching lowers the shoulder from 1.375 to 1.175.
		Vec3 emitter = new Vec3(((side == 0 ? 5 : -5) + local.x) / 16.0, (entity.isCrouching() ? 1.175 : 1.375) - local.y / 16.0, -local.z / 16.0);
		return entity.position().add(LaserSweepMotion.rotate(emitter, entity.yBodyRot));
	}

	private ArmWeaponPose() {}
}
