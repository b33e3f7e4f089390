/*
 * A grenade projectile with two modes. An impact grenade explodes on its first hit. A timed
 * grenade instead bounces off blocks and entities until its fuse deadline, 100 ticks after
 * configure, then explodes wherever it is. During super.tick, onHit records the first contact;
 * tick then reflects the velocity with bounce and may settle the grenade onto a block face,
 * setting the synced RESTING flag so clients freeze it as well. Untimed grenades expire after
 * their lifetime, cluster children by exploding and others by vanishing. All flight and blast
 * state is saved and reloaded with the entity.
 */
package net.fenvilia.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.exosuit.MissileBlasts;
import net.fenvilia.registry.RegistryEntries;

public final class LaunchedGrenade extends ThrowableItemProjectile {
    /**
     * RESTING is synced data because the client tick has no support position and relies on this
     * flag alone to hold the grenade still.
     */
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(LaunchedGrenade.class, EntityDataSerializers.BOOLEAN);

    private boolean timed;
    /**
     * Set once by detonate. Later onHit and detonate calls are then ignored, and any following
     * tick discards the entity.
     */
    private boolean spent;
    private boolean clusterChild;
    private long deadline;
    private int age;
    private int lifetime = 400;
    private double gravity = 0.05;
    private MissileBlasts.Spec blast = new MissileBlasts.Spec(20.0F, 3.0F, 6.0F, 3.0F);
    /**
     * Not saved: it holds only the first hit of the current tick and is cleared before each
     * super.tick.
     */
    private transient HitResult contact;
    /**
     * After bouncing off an entity, that entity is skipped by canHitEntity until ignoreUntil. This
     * keeps the grenade from colliding again while it is still inside or next to it.
     */
    private UUID lastEntity;
    private long ignoreUntil;
    /**
     * The block a resting grenade lies on; null whenever the grenade is not resting.
     */
    private BlockPos support;

    public LaunchedGrenade(EntityType<? extends LaunchedGrenade> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(RESTING, false);
    }

    @Override
    protected Item getDefaultItem() {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse("fenvilia:40mm_impact_grenade"));
    }

    @Override
    protected double getDefaultGravity() {
        // Returns the per-grenade gravity field, which configure sets from the weapon. A new
        // entity falls at 0.05 per tick until then.
        return gravity;
    }

    public void configure(LivingEntity owner, Vec3 at, Vec3 direction,
                          RegistryEntries.Weapon weapon, RegistryEntries.Bullet ammo) {
        // The direction is normalized before scaling, so launch speed always equals
        // weapon.velocity whatever the length of the passed vector. The grenade is timed only when
        // the ammo's projectile name is exactly "timed_grenade".
        configure(owner, at, direction.normalize().scale(weapon.velocity()),
                ammo.projectile().equals("timed_grenade"),
                new MissileBlasts.Spec(ammo.explosionDamage(), ammo.blockRadius(),
                        ammo.explosionRadius(), ammo.blockStrength()),
                weapon.gravity(), weapon.lifetime());
        setItem(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(ammo.item()))));
    }

    public void configure(LivingEntity owner, Vec3 at, Vec3 velocity, boolean timed,
                          MissileBlasts.Spec blast, double gravity, int lifetime) {
        setOwner(owner);
        setPos(at);
        setDeltaMovement(velocity);
        this.timed = timed;
        this.blast = blast;
        this.gravity = gravity;
        this.lifetime = lifetime;
        // The fuse deadline is set even for untimed grenades, but only timed ones read it in tick
        // and remainingFuse.
        this.deadline = level().getGameTime() + 100L;
        this.setNoGravity(false);
    }

    public void configureCluster(LivingEntity owner, Vec3 at, Vec3 velocity) {
        // Cluster children are impact grenades with a fixed blast and a 40-tick lifetime. The
        // clusterChild flag makes them explode when that lifetime runs out instead of vanishing.
        configure(owner, at, velocity, false,
                new MissileBlasts.Spec(20.0F, 3.0F, 6.0F, 3.0F), 0.05, 40);
        this.clusterChild = true;
    }

    public boolean timed() { return timed; }
    public boolean spent() { return spent; }

    public boolean resting() {
        return this.entityData.get(RESTING);
    }

    public int remainingFuse() {
        // Returns -1 for untimed grenades. For timed ones it returns ticks left, clamped at 0 once
        // the deadline has passed; for example, deadline 1100 at game time 1040 gives 60.
        return timed ? (int) Math.max(0L, deadline - level().getGameTime()) : -1;
    }

    /** Damps the tangential part and reflects the inward normal part with reduced energy. */
    public static Vec3 bounce(Vec3 velocity, Vec3 normal) {
        // Example: velocity (0.4, -0.6, 0) against normal (0, 1, 0) gives normalSpeed -0.6. The
        // tangential part (0.4, 0, 0) scales to (0.3, 0, 0), and subtracting normal times -0.27
        // yields (0.3, 0.27, 0). When normalSpeed is positive, the min makes the normal part zero.
        double normalSpeed = velocity.dot(normal);
        return velocity.subtract(normal.scale(normalSpeed)).scale(0.75)
                .subtract(normal.scale(Math.min(0.0, normalSpeed) * 0.45));
    }

    @Override
    public void tick() {
        if (this.spent) {
            discard();
            return;
        }
        if (this.level() instanceof ServerLevel level) {
            if (this.timed && level.getGameTime() >= this.deadline) {
                detonate(position());
                return;
            }
            // Age counts only for untimed grenades. With lifetime 40, a cluster child detonates on
            // its 40th tick, while an ordinary impact grenade is discarded on its 41st.
            if (!this.timed && ++this.age >= (this.clusterChild ? this.lifetime : this.lifetime + 1)) {
                if (this.clusterChild) detonate(position());
                else discard();
                return;
            }
            if (resting()) {
                // A resting grenade stays frozen while its support block is loaded and still has a
                // collision shape. If the block is broken or unloaded, the grenade leaves the
                // resting state and falls again this tick.
                if (this.support != null && level.hasChunkAt(this.support)
                        && !level.getBlockState(this.support).getCollisionShape(level, this.support).isEmpty()) {
                    setDeltaMovement(Vec3.ZERO);
                    return;
                }
                this.entityData.set(RESTING, false);
                this.support = null;
            }
            // Skip this tick while any chunk the grenade could reach is not loaded.
            AABB bounds = this.getBoundingBox().expandTowards(this.getDeltaMovement()).inflate(0.3);
            // Floored block coordinates shifted right by 4 give chunk coordinates. The probe at y
            // 0 then checks each chunk column the swept and inflated box overlaps.
            int minChunkX = (int) Math.floor(bounds.minX) >> 4;
            int maxChunkX = (int) Math.floor(bounds.maxX) >> 4;
            int minChunkZ = (int) Math.floor(bounds.minZ) >> 4;
            int maxChunkZ = (int) Math.floor(bounds.maxZ) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    BlockPos probe = new BlockPos(chunkX << 4, 0, chunkZ << 4);
                    if (!level.hasChunkAt(probe)) return;
                }
            }
        } else if (resting()) {
            // The client has no support position, so it only freezes motion while the synced flag
            // is set.
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        this.contact = null;
        // The current motion plus one gravity step is the velocity the grenade carries into this
        // tick's collision. It is captured before super.tick, which can change the motion.
        Vec3 incoming = getDeltaMovement()
                .add(0.0, isNoGravity() ? 0.0 : -getGravity(), 0.0);
        super.tick();
        // An impact grenade has already exploded in onHit and is removed here. A tick with no
        // recorded contact is plain flight and needs no bounce.
        if (isRemoved() || !(this.level() instanceof ServerLevel) || this.contact == null) {
            return;
        }
        Vec3 normal;
        if (this.contact instanceof BlockHitResult block) {
            // For a block hit, the normal is the unit vector of the face that was struck.
            normal = Vec3.atLowerCornerOf(block.getDirection().getUnitVec3i());
        } else {
            EntityHitResult entity = (EntityHitResult) this.contact;
            normal = entity.getLocation().subtract(entity.getEntity().getBoundingBox().getCenter())
                    .normalize();
            // When the hit point lies near the entity's center, the normalized difference is near
            // zero. The code then reflects straight back along the incoming direction instead.
            if (normal.lengthSqr() < 0.01) normal = incoming.normalize().scale(-1.0);
            this.lastEntity = entity.getEntity().getUUID();
            this.ignoreUntil = level().getGameTime() + 4L;
        }
        Vec3 bounced = bounce(incoming, normal);
        // The grenade is moved 0.025 off the surface along the normal so the next tick does not
        // start inside what it just hit.
        setPos(this.contact.getLocation().add(normal.scale(0.025)));
        setDeltaMovement(bounced);
        // Marking the entity hurt makes the server send the changed motion to clients at once.
        this.hurtMarked = true;
        // The grenade settles only on a surface facing mostly upward (normal y above 0.5) and only
        // when the bounce leaves a speed below 0.1 (squared length under 0.01).
        if (this.contact instanceof BlockHitResult impact
                && normal.y > 0.5 && bounced.lengthSqr() < 0.01) {
            this.support = impact.getBlockPos().immutable();
            this.entityData.set(RESTING, true);
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return (!target.getUUID().equals(this.lastEntity)
                || level().getGameTime() >= this.ignoreUntil)
                && super.canHitEntity(target);
    }

    @Override
    protected void onHit(HitResult hit) {
        // Only the server reacts to hits, and nothing happens after detonation.
        if (!(this.level() instanceof ServerLevel) || this.spent) return;
        if (hit.getType() == HitResult.Type.MISS) return;
        if (!this.timed) {
            detonate(hit.getLocation());
        } else if (this.contact == null) {
            this.contact = hit;
        }
    }

    public void detonate(Vec3 at) {
        // The spent check makes repeat calls do nothing. The position is set to the blast point
        // before the explosion and particles are spawned.
        if (this.spent || !(this.level() instanceof ServerLevel level)) return;
        this.spent = true;
        setPos(at);
        MissileBlasts.detonate(this, at, this.blast, true, false);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), at.x, at.y, at.z, 1, 0, 0, 0, 0);
        particle(level, at, "fenvilia:explosion_medium", 1, 0);
        particle(level, at, "fenvilia:smoke_dark_medium", 7, 0.15);
        discard();
    }

    private static void particle(ServerLevel level, Vec3 at, String id, int count, double speed) {
        // An unknown id, or a particle type that needs extra options, is silently skipped.
        ParticleType<?> raw = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id));
        if (raw instanceof SimpleParticleType type) {
            level.sendParticles(type, at.x, at.y, at.z, count, 0, 0, 0, speed);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Every field that shapes flight or the blast is written, so a reloaded grenade keeps its
        // fuse, age and blast. The support block is saved only while the grenade rests.
        super.addAdditionalSaveData(output);
        output.putBoolean("cluster_child", this.clusterChild);
        output.putBoolean("timed", this.timed);
        output.putBoolean("spent", this.spent);
        output.putLong("fuse_deadline", this.deadline);
        output.putInt("flight_age", this.age);
        output.putInt("flight_lifetime", this.lifetime);
        output.putDouble("flight_gravity", this.gravity);
        output.putFloat("blast_damage", this.blast.damage());
        output.putFloat("blast_radius", this.blast.blockRadius());
        output.putFloat("damage_radius", this.blast.damageRadius());
        output.putFloat("blast_hardness", this.blast.hardness());
        if (this.support != null) {
            output.store("resting_on", BlockPos.CODEC, this.support);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.clusterChild = input.getBooleanOr("cluster_child", false);
        this.timed = input.getBooleanOr("timed", false);
        this.spent = input.getBooleanOr("spent", false);
        // A grenade saved without a deadline gets a fresh 100-tick fuse from the load time.
        this.deadline = input.getLongOr("fuse_deadline", level().getGameTime() + 100L);
        this.age = input.getIntOr("flight_age", 0);
        this.lifetime = input.getIntOr("flight_lifetime", 400);
        this.gravity = input.getDoubleOr("flight_gravity", 0.05);
        this.blast = new MissileBlasts.Spec(input.getFloatOr("blast_damage", 20.0F),
                input.getFloatOr("blast_radius", 3.0F), input.getFloatOr("damage_radius", 6.0F),
                input.getFloatOr("blast_hardness", 3.0F));
        this.support = input.read("resting_on", BlockPos.CODEC).orElse(null);
        // RESTING is rebuilt from whether a support block was saved, so a loaded grenade resumes
        // resting on it.
        this.entityData.set(RESTING, this.support != null);
    }
}
