/*
 * A thrown missile that flies under a small gravity, trails exhaust and smoke on the server, and
 * explodes through MissileBlasts when it hits something. Three flags change what a hit does. Plain
 * missiles explode just short of the hit point. Sticky missiles cling to the struck block and
 * count down a fuse. Bunker missiles bore a straight tunnel through solid blocks before they
 * explode. Each server tick, tick hands control to the tunnelling walk, the fuse countdown or the
 * normal projectile update. The synced ANCHORED and ARMED flags let the client freeze a stuck
 * missile and use the heavier gravity. detonate sets spent so the blast runs at most once, and all
 * mode state is saved and reloaded.
 */
package net.fenvilia.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.power.exosuit.AssemblyDefinitions;
import net.fenvilia.power.exosuit.MissileBlasts;

public final class SuitMissile extends ThrowableItemProjectile {
    /**
     * Starts as MARK1 until configure or a loaded save replaces it.
     */
    private MissileBlasts.Spec blast = MissileBlasts.MARK1;
    /**
     * Counts ticks of free flight or tunnelling; past 200 the missile is discarded without
     * exploding.
     */
    private int age;
    /**
     * -1 means not armed. A sticky block hit sets it to 60; it drops by one each server tick and
     * the missile explodes when it reaches 0.
     */
    private int fuse = -1;
    private boolean spent;
    private boolean sticky;
    /**
     * Block a sticky missile clings to, or null while it is free.
     */
    private BlockPos support;
    private static final EntityDataAccessor<Boolean> ANCHORED = SynchedEntityData.defineId(SuitMissile.class, EntityDataSerializers.BOOLEAN);
    /**
     * Stays true once the fuse starts, even after the support is lost, so an armed missile falls
     * with gravity 0.04 instead of 0.01.
     */
    private static final EntityDataAccessor<Boolean> ARMED = SynchedEntityData.defineId(SuitMissile.class, EntityDataSerializers.BOOLEAN);

    /**
     * Longest tunnel in blocks; loading also rejects any saved end beyond it.
     */
    private static final double BUNKER_LIMIT = 15.0;
    /**
     * Nudges sample points just past a block boundary, so BlockPos.containing picks the block
     * ahead rather than the one being left.
     */
    private static final double EPSILON = 1.0E-6;
    private static final DestructionPolicy TUNNEL_POLICY =
            new DestructionPolicy(false, true, 64, 0.08F);
    private boolean bunker;
    private boolean penetrating;
    private boolean impactPlayed;
    private boolean cluster;
    /**
     * The tunnel is a ray from bunkerOrigin along the unit bunkerDirection; bunkerDistance is
     * progress along it and bunkerEnd is where it stops.
     */
    private Vec3 bunkerOrigin = Vec3.ZERO;
    private Vec3 bunkerDirection = Vec3.ZERO;
    private double bunkerDistance;
    private double bunkerEnd = BUNKER_LIMIT;
    private double bunkerSpeed;

    public SuitMissile(EntityType<? extends SuitMissile> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ANCHORED, false);
        data.define(ARMED, false);
    }
    public void setBunker(boolean v) { bunker = v; }
    public void setCluster(boolean v) { cluster = v; }
    public boolean cluster() { return cluster; }
    public void setSticky(boolean v) { sticky = v; }
    public int fuse() { return fuse; }
    public boolean anchored() { return entityData.get(ANCHORED); }
    @Override protected Item getDefaultItem() { return AssemblyDefinitions.item("fenvilia:missile"); }
    @Override protected double getDefaultGravity() { return entityData.get(ARMED) ? 0.04 : 0.01; }

    /**
     * The radius argument is ignored; only the damage replaces MARK1's.
     */
    @Deprecated
    public void configure(LivingEntity owner, Vec3 p, Vec3 m, float d, float _radius) { configure(owner, p, m, MissileBlasts.MARK1.withDamage(d)); }
    public void configure(LivingEntity owner, Vec3 p, Vec3 m, MissileBlasts.Spec spec) {
        // owner must be non-null, since its rotation is read.
        setOwner(owner); setPos(p); setDeltaMovement(m); setYRot(owner.getYRot()); setXRot(owner.getXRot()); setNoGravity(false); blast = spec;
    }

    @Override public void tick() {
        if (spent) { discard(); return; }
        // Returning before super.tick means vanilla movement and collision never run while
        // tunnelling; only tickBunker moves the missile.
        if (penetrating && level() instanceof ServerLevel server) {
            if (++age > 200) { discard(); return; }
            tickBunker(server);
            return;
        }
        if (level() instanceof ServerLevel) {
            // An armed missile never ages out, because the age check is only in the else branch.
            // After a sticky hit sets fuse to 60, the 60th following server tick brings it to 0
            // and it explodes.
            if (fuse >= 0) {
                if (--fuse <= 0) { detonate(position()); return; }
                // While the support block still has a collision shape, the missile stays frozen
                // and skips super.tick. If the block is gone or its chunk is unloaded, the missile
                // drops its anchor and falls from rest while the fuse keeps running.
                if (support != null) {
                    if (level().hasChunkAt(support) && !level().getBlockState(support).getCollisionShape(level(), support).isEmpty())
                        { setDeltaMovement(Vec3.ZERO); return; }
                    support = null; entityData.set(ANCHORED, false); setNoGravity(false); setDeltaMovement(Vec3.ZERO);
                }
            } else if (++age > 200) { discard(); return; }
        }
        // The client has no support field, so the synced flag alone freezes it there.
        if (level().isClientSide() && anchored()) { setDeltaMovement(Vec3.ZERO); return; }
        // Velocity is read before super.tick moves the entity and may call onHit. Afterwards
        // motion is reset to this velocity minus one step of getGravity, so flight follows this
        // gravity rather than whatever super.tick left.
        Vec3 velocity = getDeltaMovement();
        super.tick();
        // Skipped when onHit has just anchored the missile or started a tunnel, so their motion is
        // not overwritten.
        if (!isRemoved() && !anchored() && !penetrating) setDeltaMovement(velocity.add(0, -getGravity(), 0));
        if (level() instanceof ServerLevel server && !isRemoved() && !anchored() && fuse < 0) {
            // Exhaust appears 0.35 blocks behind the missile, against its travel direction.
            Vec3 tail = position().subtract(velocity.normalize().scale(0.35));
            particles(server, tail, "fenvilia:missile_exhaust", 1, 0);
            // Three smoke puffs sit at 0, 1/3 and 2/3 of one tick's travel behind the tail.
            for (int index = 0; index < 3; index++)
                particles(server, tail.subtract(velocity.scale(index / 3.0)), "fenvilia:missile_smoke", 1, 0.004);
        }
    }
    @Override protected void onHit(HitResult result) {
        // Only the server reacts, and hits after the blast are ignored.
        if (!(level() instanceof ServerLevel) || result.getType() == HitResult.Type.MISS || spent) return;
        if (bunker) {
            setPos(result.getLocation());
            // impactPlayed is saved, so the impact sound plays once per bunker missile even across
            // reloads.
            if (!impactPlayed) { impactPlayed = true; cue("exosuit_missile_impact"); }
            if (result instanceof BlockHitResult) { beginBunker((ServerLevel) level(), result.getLocation()); return; }
            detonate(result.getLocation());
            return;
        }
        // Backing off 0.03 blocks against the motion puts the blast centre just outside the struck
        // surface.
        if (!sticky) { detonate(result.getLocation().subtract(getDeltaMovement().normalize().scale(0.03))); return; }
        setPos(result.getLocation());
        // The sound plays only on the first stick, not when a fallen armed missile lands again.
        if (fuse < 0) cue("exosuit_missile_impact");
        // Sticky missiles only anchor to blocks; anything else sets them off
        if (!(result instanceof BlockHitResult block)) { detonate(result.getLocation().subtract(getDeltaMovement().normalize().scale(0.03))); return; }
        // The fuse starts only once; a missile that falls and lands again keeps its remaining
        // count.
        if (fuse < 0) { fuse = 60; entityData.set(ARMED, true); }
        support = block.getBlockPos().immutable();
        // Sits 0.03 blocks out along the hit face's normal, just outside the face.
        setPos(result.getLocation().add(new Vec3(block.getDirection().getStepX(), block.getDirection().getStepY(),
                block.getDirection().getStepZ()).scale(0.03)));
        setDeltaMovement(Vec3.ZERO); setNoGravity(true); entityData.set(ANCHORED, true);
    }

    private void beginBunker(ServerLevel level, Vec3 entry) {
        bunkerOrigin = entry;
        bunkerDirection = getDeltaMovement().normalize();
        // Speed per tick is capped at 3, so a 4.5-blocks-per-tick hit tunnels at 3.
        bunkerSpeed = Math.min(3.0, getDeltaMovement().length());
        bunkerDistance = 0;
        bunkerEnd = BUNKER_LIMIT;
        // A missile with no speed has no usable direction, so it explodes at the entry point.
        if (bunkerSpeed < EPSILON) { detonate(entry); return; }

        // Walk the ray through solid blocks to find where the tunnel ends
        double previous = 0;
        // Hops from boundary to boundary and stops at the first non-solid or unloaded block.
        // Example: direction +x from x 10.0 through solid blocks at x 10, 11 and 12 gives
        // boundaries 1, 2 and 3; air at x 13 sets bunkerEnd to 3. After 15 blocks of rock the end
        // stays at 15.
        for (int steps = 0; steps < 64 && previous < BUNKER_LIMIT; steps++) {
            BlockPos block = BlockPos.containing(entry.add(bunkerDirection.scale(previous + EPSILON)));
            if (!loaded(level, block) || level.getBlockState(block).getCollisionShape(level, block).isEmpty())
                { bunkerEnd = previous; break; }
            double next = nextBoundary(entry, bunkerDirection, block);
            // Guards against a boundary that fails to advance, which would loop in place.
            if (next <= previous) { bunkerEnd = previous; break; }
            previous = next;
        }
        penetrating = true;
        setNoGravity(true);
        setDeltaMovement(bunkerDirection.scale(bunkerSpeed));
        // If the entry block itself was not solid (end 0), or the first block cannot be cleared,
        // the missile explodes at the entry point.
        if (bunkerEnd <= EPSILON || !clearTunnel(level, entry.add(bunkerDirection.scale(EPSILON))))
            detonate(entry);
    }

    /**
     * A block counts as reachable only if its chunk is loaded, it is within build height, and it
     * is inside the world border.
     */
    private static boolean loaded(ServerLevel level, BlockPos position) {
        return level.hasChunkAt(position) && level.isInWorldBounds(position) &&
                level.getWorldBorder().isWithinBounds(position);
    }

    // Distance along the ray at which it leaves the given block
    private static double nextBoundary(Vec3 origin, Vec3 direction, BlockPos block) {
        // Each axis solves for the ray distance to the block's far face on that axis, chosen by
        // the direction's sign; a zero component never crosses. Example: origin x 10.2, direction
        // x 0.5, block x 10 gives (11 − 10.2) / 0.5 = 1.6.
        double x = direction.x == 0 ? Double.POSITIVE_INFINITY : (block.getX() + (direction.x > 0 ? 1 : 0) - origin.x) / direction.x;
        double y = direction.y == 0 ? Double.POSITIVE_INFINITY : (block.getY() + (direction.y > 0 ? 1 : 0) - origin.y) / direction.y;
        double z = direction.z == 0 ? Double.POSITIVE_INFINITY : (block.getZ() + (direction.z > 0 ? 1 : 0) - origin.z) / direction.z;
        return Math.min(x, Math.min(y, z));
    }

    private void tickBunker(ServerLevel level) {
        // Each tick advances at most bunkerSpeed, never past the precomputed end.
        double target = Math.min(bunkerEnd, bunkerDistance + bunkerSpeed);
        Vec3 start = bunkerOrigin.add(bunkerDirection.scale(bunkerDistance));
        Vec3 end = bunkerOrigin.add(bunkerDirection.scale(target));
        // Entities along this tick's segment are searched in a box grown by 1 block; if the impact
        // hook returns true, the hit is dropped.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, this, start, end,
                new AABB(start, end).inflate(1.0), this::canHitEntity);
        if (entity != null && EventHooks.onProjectileImpact(this, entity)) entity = null;
        // The walk stops where the entity was hit.
        if (entity != null) target = Math.min(target, bunkerDistance + start.distanceTo(entity.getLocation()));

        // Sub-steps of at most 0.25 blocks, never crossing a block boundary, clear every block the
        // ray touches; at speed 3 that is at least 12 steps, with a cap of 96.
        for (int steps = 0; steps < 96 && bunkerDistance < target - EPSILON; steps++) {
            BlockPos current = BlockPos.containing(bunkerOrigin.add(bunkerDirection.scale(bunkerDistance + EPSILON)));
            // An unloaded block, or a solid block that cannot be destroyed, ends the tunnel with a
            // blast at the current position.
            if (!clearTunnel(level, bunkerOrigin.add(bunkerDirection.scale(bunkerDistance + EPSILON)))) {
                detonate(position());
                return;
            }
            double next = Math.min(target, Math.min(bunkerDistance + 0.25,
                    nextBoundary(bunkerOrigin, bunkerDirection, current)));
            if (next <= bunkerDistance) {
                detonate(position());
                return;
            }
            bunkerDistance = next;
            setPos(bunkerOrigin.add(bunkerDirection.scale(bunkerDistance)));
        }

        if (entity != null) { detonate(entity.getLocation()); return; }
        // Reaching the end of the solid run explodes the missile; otherwise the velocity is kept
        // for the next tick.
        if (bunkerDistance >= bunkerEnd - EPSILON) { detonate(position()); return; }
        setDeltaMovement(bunkerDirection.scale(bunkerSpeed));
    }

    /**
     * Returns false only when the point's block is unloaded, or is solid and was not destroyed;
     * open space passes.
     */
    private boolean clearTunnel(ServerLevel level, Vec3 point) {
        BlockPos end = BlockPos.containing(point);
        if (!loaded(level, end)) return false;
        LivingEntity owner = getOwner() instanceof LivingEntity living ? living : null;
        BlockState exact = level.getBlockState(end);
        if (!exact.getCollisionShape(level, end).isEmpty() &&
                !BlockDestruction.destroy(level, owner, end, 4.0F, TUNNEL_POLICY)) return false;
        // Also widen the tunnel by clearing face neighbours that are not ahead of the point
        for (BlockPos candidate : BlockPos.betweenClosed(end.offset(-1, -1, -1), end.offset(1, 1, 1))) {
            Vec3 offset = candidate.getCenter().subtract(point);
            if (candidate.equals(end) || candidate.getCenter().distanceToSqr(end.getCenter()) > 1.000001 ||
                    offset.dot(bunkerDirection) > EPSILON || !loaded(level, candidate)) continue;
            BlockDestruction.destroy(level, owner, candidate, 4.0F, TUNNEL_POLICY);
        }
        return true;
    }

    private void cue(String id) {
        // The null player lets everyone nearby hear the sound, which is looked up under the
        // fenvilia namespace.
        if (level() instanceof ServerLevel server) server.playSound(null, getX(), getY(), getZ(),
                SoundEvent.createVariableRangeEvent(Identifier.parse("fenvilia:" + id)),
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void detonate(Vec3 p) {
        // spent makes repeated calls from tick, onHit or tunnelling harmless.
        if (spent || !(level() instanceof ServerLevel level)) return;
        spent = true;
        MissileBlasts.detonate(this, p, blast);
        // Five grenades fan out 72° apart, each with horizontal speed 0.55 and upward speed 0.28.
        if (cluster) for (int index = 0; index < 5; index++) {
            double angle = index * Math.PI * 2.0 / 5.0;
            LaunchedGrenade grenade = new LaunchedGrenade(FenviliaEntities.LAUNCHED_GRENADE.get(), level);
            grenade.configureCluster(getOwner() instanceof LivingEntity owner ? owner : null, p,
                    new Vec3(Math.cos(angle) * 0.55, 0.28, Math.sin(angle) * 0.55));
            level.addFreshEntity(grenade);
        }
        particles(level, p, "fenvilia:explosion", 5, 0.12); particles(level, p, "fenvilia:smoke_dark", 7, 0.17);
        particles(level, p, "fenvilia:flash_light_gray", 1, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, true, false, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        discard();
    }
    /**
     * Nothing is sent if the id is not a registered simple particle type.
     */
    private static void particles(ServerLevel level, Vec3 p, String id, int count, double speed) {
        if (net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id)) instanceof SimpleParticleType type)
            level.sendParticles(type, true, false, p.x, p.y, p.z, count, 0, 0, 0, speed);
    }
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The blast spec is saved as its four floats and rebuilt from them on load.
        output.putFloat("missile_damage", blast.damage()); output.putFloat("missile_radius", blast.blockRadius());
        output.putFloat("missile_damage_radius", blast.damageRadius()); output.putFloat("missile_hardness", blast.hardness());
        output.putInt("missile_age", age); output.putBoolean("missile_spent", spent);
        output.putBoolean("missile_sticky", sticky); output.putBoolean("missile_cluster", cluster); output.putBoolean("missile_bunker", bunker);
        output.putBoolean("bunker_penetrating", penetrating); output.putBoolean("bunker_impact", impactPlayed);
        output.store("bunker_origin", Vec3.CODEC, bunkerOrigin); output.store("bunker_direction", Vec3.CODEC, bunkerDirection);
        output.putDouble("bunker_distance", bunkerDistance); output.putDouble("bunker_end", bunkerEnd); output.putDouble("bunker_speed", bunkerSpeed);
        output.putInt("missile_fuse", fuse); if (support != null) output.store("missile_support", BlockPos.CODEC, support);
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys fall back to damage 25, block radius 3, damage radius 4 and hardness 3.
        blast = new MissileBlasts.Spec(input.getFloatOr("missile_damage", 25), input.getFloatOr("missile_radius", 3),
                input.getFloatOr("missile_damage_radius", 4), input.getFloatOr("missile_hardness", 3));
        age = input.getIntOr("missile_age", 0); spent = input.getBooleanOr("missile_spent", false);
        sticky = input.getBooleanOr("missile_sticky", false); fuse = input.getIntOr("missile_fuse", -1);
        // The synced flags are rebuilt from the restored fuse and support, so clients freeze and
        // weigh the missile correctly after a load.
        support = input.read("missile_support", BlockPos.CODEC).orElse(null); entityData.set(ANCHORED, support != null); entityData.set(ARMED, fuse >= 0);
        cluster = input.getBooleanOr("missile_cluster", false);
        bunker = input.getBooleanOr("missile_bunker", false);
        // Tunnelling is restored only for a bunker missile.
        penetrating = input.getBooleanOr("bunker_penetrating", false) && bunker;
        impactPlayed = input.getBooleanOr("bunker_impact", false);
        bunkerOrigin = input.read("bunker_origin", Vec3.CODEC).orElse(position());
        // Normalized so the length check below can catch a missing or zero direction.
        bunkerDirection = input.read("bunker_direction", Vec3.CODEC).orElse(Vec3.ZERO).normalize();
        bunkerDistance = input.getDoubleOr("bunker_distance", 0);
        bunkerEnd = input.getDoubleOr("bunker_end", BUNKER_LIMIT);
        bunkerSpeed = input.getDoubleOr("bunker_speed", 3);
        // Drop a tunnelling state that could not have been saved by a valid run
        if (penetrating && (!Double.isFinite(bunkerDistance) || !Double.isFinite(bunkerEnd)
                || !Double.isFinite(bunkerSpeed) || bunkerDistance < 0 || bunkerEnd < bunkerDistance
                || bunkerEnd > BUNKER_LIMIT || bunkerSpeed <= 0 || bunkerSpeed > 3.0
                || bunkerDirection.lengthSqr() < 0.99)) {
            penetrating = false;
            // A bunker missile with a broken tunnel is marked spent, so its next tick discards it.
            if (bunker) spent = true;
        }
        if (penetrating) {
            // Resumes exactly at the saved point on the ray, with the saved speed.
            setPos(bunkerOrigin.add(bunkerDirection.scale(bunkerDistance)));
            setDeltaMovement(bunkerDirection.scale(bunkerSpeed));
        }
        // Gravity stays off while the missile is anchored or tunnelling.
        setNoGravity(support != null || penetrating);
    }
}
