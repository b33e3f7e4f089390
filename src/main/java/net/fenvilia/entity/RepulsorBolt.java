/*
 * Carries a repulsor or chest blast in a straight line from its launch point, limited to 48 blocks
 * of straight-line distance (64 for a chest blast) and 40 ticks. Range and age are enforced only
 * on the server. There, the first non-miss hit passes tier, owner and hit to
 * RepulsorAbility.blastImpact and removes the bolt.
 */
package net.fenvilia.entity;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.exosuit.RepulsorAbility;
import net.threetag.palladium.entity.CustomProjectile;

/**
 * Repulsor or unibeam blast with a limited range and lifetime; impacts are resolved on the server.
 */
public final class RepulsorBolt extends CustomProjectile {
	private int tier = 1;
	private int age;
	private boolean chest, spent;
	private Vec3 start = Vec3.ZERO;

	public RepulsorBolt(EntityType<? extends RepulsorBolt> type, Level level) {
		super(type, level);
		setNoGravity(true);
		gravity = 0;
		damage = 0;
		// Removal on impact is handled in onHit instead of by the base class.
		dieOnBlockHit = false;
		dieOnEntityHit = false;
		preventShooterInteraction = true;
		lifetime = 40;
	}

	@Override
	protected double getDefaultGravity() {
		return 0;
	}

	public void configure(LivingEntity owner, Vec3 origin, Vec3 velocity, int tier, boolean chest) {
		setOwner(owner);
		setPos(origin);
		start = origin;
		setDeltaMovement(velocity);
		// Tier is held to 1..3 both here and on load.
		this.tier = Math.clamp(tier, 1, 3);
		this.chest = chest;

		appearances = List.of(new TrailAppearance(List.of(
				Identifier.parse(chest ? "fenvilia:exosuit/unibeam_blast" : "fenvilia:exosuit/repulsor_blast")
		)));
	}

	@Override
	public void tick() {
		if (level().isClientSide()) {
			super.tick();
			return;
		}

		double range = chest ? 64 : 48;
		// Measured as straight-line distance from the launch point, not path length.
		double remaining = range - position().distanceTo(start);
		if (spent || ++age > 40 || remaining <= 1e-5) {
			discard();
			return;
		}

		Vec3 velocity = getDeltaMovement();
		// Trims the final step to land on the range edge, e.g. 47 of 48 blocks used at speed 3
		// moves only 1; the full velocity is restored after the move.
		if (velocity.length() > remaining) setDeltaMovement(velocity.normalize().scale(remaining));
		super.tick();
		if (!isRemoved()) setDeltaMovement(velocity);
	}

	@Override
	protected void onHit(HitResult hit) {
		if (spent || !(level() instanceof ServerLevel server) || hit.getType() == HitResult.Type.MISS) return;

		spent = true;
		// Without a living owner the hit is consumed with no blast.
		if (getOwner() instanceof LivingEntity owner) RepulsorAbility.blastImpact(server, owner, hit, tier, chest);
		discard();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.putInt("repulsor_tier", tier);
		out.putBoolean("repulsor_chest", chest);
		out.putInt("repulsor_age", age);
		out.putDouble("repulsor_x", start.x);
		out.putDouble("repulsor_y", start.y);
		out.putDouble("repulsor_z", start.z);
		out.putBoolean("repulsor_spent", spent);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		tier = Math.clamp(in.getIntOr("repulsor_tier", 1), 1, 3);
		chest = in.getBooleanOr("repulsor_chest", false);
		age = in.getIntOr("repulsor_age", 0);
		spent = in.getBooleanOr("repulsor_spent", false);
		// A save lacking the origin falls back to the current position, giving the bolt its full
		// range again.
		start = new Vec3(
				in.getDoubleOr("repulsor_x", getX()),
				in.getDoubleOr("repulsor_y", getY()),
				in.getDoubleOr("repulsor_z", getZ())
		);
	}
}
