/*
 * Holds the two-grip profile for the "fenvilia:m26_mass" weapon, solves its grip pose through
 * TwoGripPose, and places model points of the held weapon in the world. point uses the same aim,
 * recoil and yaw blend as GunMotion's aim_pitch and aim_yaw.
 */
package net.fenvilia.weapon;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.ability.AbilityReference;

public final class M26Pose {
	public static final double SCALE = 0.72;
	public static final Vec3 MAIN = new Vec3(0, -1.8, 4.35);
	public static final Vec3 SUPPORT = new Vec3(0, 1.06, -5);
	public static final Vec3 LEFT_SHOULDER = MilkorPose.LEFT_SHOULDER;
	private static final TwoGripPose.Profile PROFILE = new TwoGripPose.Profile(
		SCALE, MAIN, SUPPORT, LEFT_SHOULDER, new Vec3(-5.4, 20, -8), 10, 14);

	private M26Pose() {}
	public static boolean is(ItemStack stack) { return WeaponService.weapon(stack).map(weapon -> weapon.id().equals("fenvilia:m26_mass")).orElse(false); }
	public static MinigunPose.Pose solve(double pitch, double yaw) { return TwoGripPose.solve(pitch, yaw, PROFILE); }
	// Maps a model-space point on the held weapon to a world position.
	public static Vec3 point(LivingEntity entity, Vec3 model) {
		var ability = AbilityReference.parse("fenvilia:items/weapons/guns/m26_mass#aim").getInstance(entity);
		// Without the aim ability, aim snaps to 1 or 0 from WeaponService.isAiming; with it, the
		// eased timer is read at partial tick 0.
		double aim = ability == null ? WeaponService.isAiming(entity) ? 1 : 0 : ability.getAnimationTimerProgressEased(0);
		// The aim_pitch blend with rest 20 and kick 3.
		double pitch = 20 * (1 - aim) + entity.getXRot() * aim - 3 * GunMotion.recoil(entity, 0);
		double yaw = Mth.wrapDegrees(entity.getYHeadRot() - entity.yBodyRot) * aim;
		var local = solve(pitch, yaw).main().add(MinigunPose.orient(model.subtract(MAIN).scale(SCALE), pitch, yaw));
		double scale = entity.getAttributeValue(Attributes.SCALE);
		// Flips z, scales by entity scale over 16, turns by the body yaw, moves to the entity's
		// position and lowers by 3.2 scaled sixteenths while crouching.
		return local.multiply(1, 1, -1).scale(scale / 16).yRot((float) -Math.toRadians(entity.yBodyRot)).add(entity.position()).add(0, entity.isCrouching() ? -3.2 * scale / 16 : 0, 0);
	}
}
