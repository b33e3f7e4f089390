/*
 * Flies a short-lived decoy that bends its path toward the nearest moving projectile it can see
 * within 6 blocks, every fourth server tick. Each tick it also checks whether any nearby
 * projectile's next step would pass through it. An interception fires the shot's impact event,
 * then runs the shot's own hit logic against the flare and removes the flare. A cancelled event
 * leaves both alone. Striking a living entity itself blinds it, and any other hit simply retires
 * the flare.
 */
package net.fenvilia.entity;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.fenvilia.mixin.ProjectileHitInvoker;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.spacetime.TemporalFields;
import net.threetag.palladium.entity.CustomProjectile;
import net.threetag.palladium.util.EntityUtil;

/**
 * Decoy that steers toward nearby projectiles and absorbs the first one that crosses it.
 */
public final class SuitFlare extends CustomProjectile {
	private int age;
	private boolean spent;

	public SuitFlare(EntityType<? extends SuitFlare> type, Level level) {
		super(type, level);
		gravity = 0;
		damage = 0;
		lifetime = 81;
		dieOnBlockHit = false;
		dieOnEntityHit = false;
		// Shooter filtering is left to canHitEntity, which ignores the owner only while age is 3
		// or less.
		preventShooterInteraction = false;
		setNoGravity(true);
	}

	public void configure(LivingEntity owner, Vec3 start, Vec3 velocity) {
		appearances = List.of(new TrailAppearance(List.of(Identifier.parse("fenvilia:exosuit/flare"))));
		setOwner(owner);
		setPos(start);
		setDeltaMovement(velocity);
	}

	@Override
	protected boolean canHitEntity(Entity e) {
		return e != this && e.isAlive() && !(e instanceof SuitFlare) && (e instanceof Projectile || e instanceof LivingEntity)
				&& !(e == getOwner() && age <= 3);
	}

	@Override
	public void tick() {
		if (level().isClientSide()) {
			super.tick();
			return;
		}

		if (spent || ++age > 80) {
			discard();
			return;
		}

		// Steering runs at ages 1, 5, 9 and so on; speed must exceed 0.01 blocks per tick to be
		// chased.
		if (age % 4 == 1) {
			var nearby = level().getEntities(this, getBoundingBox().inflate(6), entity ->
					entity instanceof Projectile && !(entity instanceof SuitFlare) && entity.isAlive() && entity.getDeltaMovement().lengthSqr() > 1e-4
			);
			nearby.sort(Comparator.comparingDouble(this::distanceToSqr));
			for (int i = 0; i < Math.min(32, nearby.size()); i++) {
				Entity target = nearby.get(i);
				// The search box is a cube, so corners beyond 6 blocks (36 squared) are skipped.
				if (distanceToSqr(target) > 36) continue;

				BlockHitResult wall = level().clip(new ClipContext(
						position(), target.position(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this
				));
				// The nearest projectile with no collider block in between wins.
				if (wall.getType() == HitResult.Type.MISS) {
					Vec3 desired = target.position().subtract(position()).normalize().scale(0.65);
					// Blends 35% of the old velocity with 65% of a 0.65-speed pull; from rest that
					// gives about 0.42 toward the target.
					setDeltaMovement(getDeltaMovement().scale(0.35).add(desired.scale(0.65)));
					break;
				}
			}
		}

		for (Entity entity : level().getEntities(this, getBoundingBox().inflate(6), x ->
				x instanceof Projectile && !(x instanceof SuitFlare) && x.isAlive()
		).stream().limit(32).toList()) {
			Projectile shot = (Projectile) entity;
			Vec3 from = shot.position();
			Vec3 to = from.add(shot.getDeltaMovement());
			Optional<Vec3> at = getBoundingBox().inflate(0.12).clip(from, to);
			// Catches a shot whose next step crosses the slightly enlarged box, or one already
			// inside it.
			if (at.isEmpty() && !getBoundingBox().contains(from)) continue;

			Vec3 point = at.orElse(from);
			HitResult trace = EntityUtil.rayTraceWithEntities(
					shot, from, point, from.distanceTo(point), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
					other -> other != this && other != shot && other != shot.getOwner() && other.canBeHitByProjectile()
			);
			// Intercepts only when nothing solid or hittable lies on the shot's path before the
			// crossing point; the 1e-4 slack counts a hit at the point itself. Returning skips
			// particles and movement for the removed flare.
			if ((trace.getType() == HitResult.Type.MISS || trace.getLocation().distanceToSqr(from) + 1e-4 >= point.distanceToSqr(from))
					&& intercept(shot, point)) return;
		}

		if (age % 2 == 0 && level() instanceof ServerLevel server) {
			Vec3 direction = getDeltaMovement().normalize();
			Vec3 head = position().add(direction.scale(0.06));
			Vec3 tail = position().subtract(direction.scale(0.15));
			server.sendParticles(
					new DustParticleOptions(0xff3333, 0.6f),
					true, false, head.x, head.y, head.z, 1, 0.015, 0.015, 0.015, 0
			);
			if (BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:missile_smoke")) instanceof
					SimpleParticleType smoke) {
				server.sendParticles(smoke, true, false, tail.x, tail.y, tail.z, 1, 0.015, 0.015, 0.015, 0.004);
			}
		}

		super.tick();
	}

	public boolean intercept(Projectile shot, Vec3 point) {
		// Refuses a shot that TemporalFields.stopped reports, one already removed, or any call on
		// the client.
		if (TemporalFields.stopped(shot) || spent || shot == this || shot instanceof SuitFlare || shot.isRemoved() || !(level() instanceof ServerLevel)) {
			return false;
		}

		var hit = new EntityHitResult(this, point);
		// A cancelled impact event leaves the flare alive to try again.
		if (EventHooks.onProjectileImpact(shot, hit)) return false;

		spent = true;
		shot.setPos(point);
		((ProjectileHitInvoker) shot).fenvilia$hit(hit);
		discard();
		return true;
	}

	@Override
	protected void onHit(HitResult hit) {
		if (spent || !(level() instanceof ServerLevel) || hit.getType() == HitResult.Type.MISS) return;
		if (hit instanceof EntityHitResult entity) {
			if (entity.getEntity() instanceof Projectile shot) {
				// A failed intercept returns without retiring the flare.
				intercept(shot, hit.getLocation());
				return;
			}
			if (entity.getEntity() instanceof LivingEntity living) {
				// Blinds for 60 ticks at amplifier 0, with particles hidden and the icon shown.
				living.addEffect(new MobEffectInstance(
						SerumEffects.BLINDED, 60, 0, false, false, true
				));
			}
		}

		spent = true;
		discard();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.putInt("flare_age", age);
		out.putBoolean("flare_spent", spent);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		age = in.getIntOr("flare_age", 0);
		spent = in.getBooleanOr("flare_spent", false);
	}
}
