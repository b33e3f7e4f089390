/*
 * Flies a grenade at a constant 1.2 blocks per tick and steers it each server tick toward a
 * tracked entity or a fixed point. Its total path is capped at 32 blocks. Reaching that cap, or
 * hitting something, arms a 40-tick fuse. A hit also pins the grenade: it follows the struck
 * entity at a fixed offset, or holds while the struck block still has collision. The synced STUCK
 * flag keeps the client still, and gravity applies only to an armed grenade that is not pinned.
 */
package net.fenvilia.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.exosuit.AssemblyDefinitions;
import net.fenvilia.power.exosuit.MissileBlasts;
import net.fenvilia.power.exosuit.PropulsionGrenades;

/**
 * Guided grenade that flies at most 32 blocks, then arms a fuse and sticks to whatever it hits.
 */
public final class PropulsionGrenade extends ThrowableItemProjectile {
	/**
	 * True while pinned to an entity or block; synced so the client stops predicting motion.
	 */
	private static final EntityDataAccessor<Boolean> STUCK = SynchedEntityData.defineId(PropulsionGrenade.class, EntityDataSerializers.BOOLEAN);

	private UUID target, attached;
	private Vec3 goal, offset = Vec3.ZERO;
	private BlockPos support;
	/**
	 * fuse stays -1 until armed, then counts down once per server tick; age only limits an unarmed
	 * grenade.
	 */
	private int fuse = -1, age;
	/**
	 * Sum of per-tick displacements while unarmed, compared against the 32-block cap.
	 */
	private double travelled;
	private boolean spent;

	public PropulsionGrenade(EntityType<? extends PropulsionGrenade> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(STUCK, false);
	}

	@Override
	protected Item getDefaultItem() {
		return AssemblyDefinitions.item("fenvilia:propulsion_grenade");
	}

	@Override
	protected double getDefaultGravity() {
		// Unarmed flight and a pinned grenade both get zero gravity.
		return fuse >= 0 && !entityData.get(STUCK) ? 0.04 : 0;
	}

	public int fuse() {
		return fuse;
	}

	public double travelled() {
		return travelled;
	}

	public boolean anchored() {
		return entityData.get(STUCK);
	}

	public void configure(LivingEntity owner, Vec3 at, Vec3 direction, PropulsionGrenades.Order order) {
		setOwner(owner);
		setPos(at);
		// Fixed speed of 1.2 blocks per tick; steering below keeps this magnitude.
		setDeltaMovement(direction.normalize().scale(1.2));
		setNoGravity(true);

		// A null order sets neither target nor goal, so the grenade flies straight.
		if (order != null) {
			// An entity order wins; the point is used only when the entity is the NONE marker.
			if (!order.entity().equals(PropulsionGrenades.Order.NONE)) {
				target = order.entity();
			} else {
				goal = order.point();
			}
		}
	}

	@Override
	public void tick() {
		if (spent) {
			discard();
			return;
		}

		age++;
		// A grenade still unarmed after 240 ticks vanishes without exploding.
		if (age > 240 && fuse < 0) {
			discard();
			return;
		}

		if (level() instanceof ServerLevel server) {
			if (fuse >= 0) {
				// Pre-decrement means a fuse of 40 detonates on the 40th armed tick.
				if (--fuse <= 0) {
					detonate();
					return;
				}

				if (attached != null) {
					// Re-placed each tick at the offset captured on impact; if the host is gone or
					// dead, the grenade falls free but stays armed.
					Entity entity = server.getEntity(attached);
					if (entity != null && entity.isAlive()) {
						setPos(entity.position().add(offset));
						setDeltaMovement(Vec3.ZERO);
						return;
					}

					attached = null;
					entityData.set(STUCK, false);
					setNoGravity(false);
				}

				if (support != null) {
					// Holds only while the block's chunk is loaded and the block still has a
					// collision shape.
					if (server.hasChunkAt(support) && !server.getBlockState(support).getCollisionShape(server, support).isEmpty()) {
						setDeltaMovement(Vec3.ZERO);
						return;
					}

					support = null;
					entityData.set(STUCK, false);
					setNoGravity(false);
				}
			} else {
				Vec3 aim = goal;
				if (target != null) {
					Entity entity = server.getEntity(target);
					if (entity != null && entity.isAlive()) {
						aim = entity.getBoundingBox().getCenter();
					} else {
						// A lost target also clears the goal, so the grenade keeps its current
						// heading.
						target = null;
						goal = null;
					}
				}

				// Within 1.2 blocks (1.44 squared) of a point goal, one full step reaches it, so
				// steering stops and the current velocity is kept.
				if (target == null && goal != null && goal.distanceToSqr(position()) < 1.44) {
					goal = null;
					aim = null;
				}

				Vec3 velocity = getDeltaMovement();
				// With no aim, the previous velocity carries on; the 1e-5 check avoids normalizing
				// a near-zero vector.
				if (aim != null && aim.distanceToSqr(position()) > 1e-5) {
					velocity = aim.subtract(position()).normalize().scale(1.2);
				}

				// Shortens the last step so the path ends at 32, e.g. travelled 31.5 leaves 0.5,
				// so a 1.2 step becomes 0.5.
				double remaining = Math.max(0, 32 - travelled);
				if (velocity.length() > remaining) {
					velocity = velocity.normalize().scale(remaining);
				}
				setDeltaMovement(velocity);
			}
		}

		if (level().isClientSide() && anchored()) {
			// Server owns anchored position; keep client prediction perfectly still.
			setDeltaMovement(Vec3.ZERO);
			return;
		}

		// Velocity is captured before super.tick so the restore below undoes its drag and gravity,
		// keeping speed constant.
		Vec3 before = position();
		Vec3 velocity = getDeltaMovement();
		super.tick();
		// A hit inside super.tick may have pinned or removed it, so that move isn't counted.
		if (isRemoved() || anchored()) return;

		if (fuse < 0) {
			travelled += before.distanceTo(position());
			setDeltaMovement(velocity);

			if (level() instanceof ServerLevel serverLevel) {
				serverLevel.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 1, 0, 0, 0, 0.005);
				// 31.9999 absorbs rounding in the summed distances; arming here drops the grenade
				// with gravity and a small downward nudge.
				if (travelled >= 31.9999) {
					target = null;
					goal = null;
					fuse = 40;
					setNoGravity(false);
					setDeltaMovement(0, -0.02, 0);
				}
			}
		}
	}

	@Override
	protected void onHit(HitResult hit) {
		// An already pinned grenade ignores further hits, so it stays on the first thing it
		// struck.
		if (!(level() instanceof ServerLevel) || spent || hit.getType() == HitResult.Type.MISS || anchored()) return;

		setPos(hit.getLocation());
		// A grenade already armed at range keeps its remaining countdown.
		if (fuse < 0) fuse = 40;
		target = null;
		goal = null;
		setNoGravity(true);
		setDeltaMovement(Vec3.ZERO);
		entityData.set(STUCK, true);

		if (hit instanceof EntityHitResult entityHit) {
			attached = entityHit.getEntity().getUUID();
			offset = hit.getLocation().subtract(entityHit.getEntity().position());
		}
		if (hit instanceof BlockHitResult block) {
			support = block.getBlockPos().immutable();
			// Nudges 0.025 blocks out along the struck face so it rests outside the block.
			setPos(hit.getLocation().add(Vec3.atLowerCornerOf(block.getDirection().getUnitVec3i()).scale(0.025)));
		}

		level().playSound(null, getX(), getY(), getZ(), SoundEvents.METAL_HIT, SoundSource.PLAYERS, 0.5f, 1.5f);
	}

	public void detonate() {
		// spent makes detonation run once even if called again before removal.
		if (!(level() instanceof ServerLevel server) || spent) return;

		spent = true;
		MissileBlasts.detonate(this, position(), new MissileBlasts.Spec(12, 3, 3, 3), true);
		server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
		discard();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		if (target != null) out.store("grenade_target", UUIDUtil.CODEC, target);
		if (attached != null) out.store("grenade_attached", UUIDUtil.CODEC, attached);
		if (goal != null) out.store("grenade_goal", Vec3.CODEC, goal);
		if (support != null) out.store("grenade_support", BlockPos.CODEC, support);
		out.store("grenade_offset", Vec3.CODEC, offset);
		out.putInt("grenade_fuse", fuse);
		out.putInt("grenade_age", age);
		out.putDouble("grenade_path", travelled);
		out.putBoolean("grenade_spent", spent);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		target = in.read("grenade_target", UUIDUtil.CODEC).orElse(null);
		attached = in.read("grenade_attached", UUIDUtil.CODEC).orElse(null);
		goal = in.read("grenade_goal", Vec3.CODEC).orElse(null);
		support = in.read("grenade_support", BlockPos.CODEC).orElse(null);
		offset = in.read("grenade_offset", Vec3.CODEC).orElse(Vec3.ZERO);
		fuse = in.getIntOr("grenade_fuse", -1);
		age = in.getIntOr("grenade_age", 0);
		travelled = in.getDoubleOr("grenade_path", 0);
		spent = in.getBooleanOr("grenade_spent", false);

		// Rejects loaded state tick could not produce: non-finite, negative or over-32.001 travel,
		// or a fuse above 40; such a grenade is discarded next tick.
		if (!Double.isFinite(travelled) || travelled < 0 || travelled > 32.001 || fuse > 40) spent = true;
		// STUCK isn't saved, so it is rebuilt from whether an anchor was stored.
		entityData.set(STUCK, attached != null || support != null);
		setNoGravity(fuse < 0 || anchored());
	}
}
