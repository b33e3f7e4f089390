/*
 * A server-steered electrical projectile. configure sets the owner, colour, start, velocity and an
 * output level clamped to 1–5. It flies without gravity and is discarded after 100 blocks of
 * travel, after 70 ticks, or when the next step leaves loaded chunks or the world border. On its
 * first real hit, onHit plays an explosion effect and calls ElectricalEnergy.impact. It then
 * either damages a living entity with lightning damage and starts a chain, or, at output 3 or
 * more, destroys a sphere of blocks. Range, age, output and colour are saved.
 */
package net.fenvilia.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.electrokinesis.ElectricalBolts;
import net.fenvilia.power.electrokinesis.ElectricalChains;
import net.fenvilia.power.electrokinesis.ElectricalColors;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.threetag.palladium.entity.CustomProjectile;

public final class ElectricalBolt extends CustomProjectile {

    /**
     * Synced so clients render the owner's colour. Its default is also the fallback used on load.
     */
    private static final EntityDataAccessor<Integer> VISUAL_COLOR =
            SynchedEntityData.defineId(ElectricalBolt.class, EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(VISUAL_COLOR, 2735103);
    }

    public int visualColor() { return entityData.get(VISUAL_COLOR); }

    private int output = 1;
    private int age;
    private double travelled;
    private boolean spent;

    public ElectricalBolt(final EntityType<? extends ElectricalBolt> type, final Level level) {
        super(type, level);
        setNoGravity(true);
        // Both die-on-hit flags are off and damage is zero because onHit applies the effects and
        // discards the bolt itself.
        gravity = 0.0F;
        damage = 0.0F;
        dieOnBlockHit = false;
        dieOnEntityHit = false;
        preventShooterInteraction = true;
        lifetime = 70;
    }

    public void configure(
            final LivingEntity owner,
            final Vec3 origin,
            final Vec3 velocity,
            final int output
    ) {
        setOwner(owner);
        entityData.set(VISUAL_COLOR, ElectricalColors.color(owner));
        setPos(origin);
        setDeltaMovement(velocity);
        // Clamped, so output 7 becomes 5 and 0 becomes 1.
        this.output = Math.clamp(output, 1, 5);
        appearances = List.of(new TrailAppearance(List.of(Identifier.parse("fenvilia:special_power/electrokinesis/bolt"))));
    }

    @Override
    public void tick() {
        // Clients only run the inherited movement and visuals. Range, age and hit handling happen
        // on the server.
        if (level().isClientSide()) {
            super.tick();
            return;
        }
        // Range is capped at 100 blocks of travel and 70 ticks of age
        final double remaining = 100.0 - travelled;
        // age is incremented before the comparison, so ticks 1 to 70 fly and the 71st discards.
        // spent discards a bolt that has already hit.
        if (spent || ++age > 70 || remaining <= 1.0e-5) {
            discard();
            return;
        }
        final Vec3 velocity = getDeltaMovement();
        // Shortens the final step to the range left. For example, after 98 blocks at speed 3 the
        // step becomes 2.
        if (velocity.length() > remaining) setDeltaMovement(velocity.normalize().scale(remaining));
        final Vec3 next = position().add(getDeltaMovement());
        // Checks the destination before moving, so the bolt never steps into an unloaded chunk or
        // past the border.
        if (!level().hasChunkAt(BlockPos.containing(next))
                || !level().getWorldBorder().isWithinBounds(BlockPos.containing(next))) {
            discard();
            return;
        }
        final Vec3 previous = position();
        super.tick();
        // Counts the distance actually moved, which can be shorter than the velocity when
        // something is hit.
        travelled += position().distanceTo(previous);
        // Restores the velocity from before the step, so a shortened last step or any change made
        // during super.tick does not carry over.
        if (!isRemoved()) setDeltaMovement(velocity);
    }

    @Override
    protected void onHit(final HitResult hit) {
        // Only the first non-miss hit on the server counts. spent blocks any further hit in the
        // same tick.
        if (spent || !(level() instanceof ServerLevel level) || hit.getType() == HitResult.Type.MISS) return;
        spent = true;
        final Vec3 point = hit.getLocation();
        level.playSound(
                null,
                point.x,
                point.y,
                point.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                0.35F,
                1.4F);
        level.sendParticles(
                ParticleTypes.EXPLOSION,
                true,
                false,
                point.x,
                point.y,
                point.z,
                1,
                0.0,
                0.0,
                0.0,
                0.0);
        if (getOwner() instanceof LivingEntity owner) {
            ElectricalEnergy.impact(owner, point);
            if (hit instanceof EntityHitResult entity && entity.getEntity() instanceof LivingEntity target) {
                // getOrThrow fails when the lightning damage type is not registered.
                final Holder.Reference<DamageType> type = level.registryAccess()
                        .lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(ResourceKey.create(
                                Registries.DAMAGE_TYPE,
                                Identifier.parse("fenvilia:lightning")));
                // The shock and chain start only if the damage was actually applied.
                if (target.hurtServer(level, new DamageSource(type, this, owner), ElectricalBolts.damage(output))) {
                    ElectricalColors.shock(target, owner, 100);
                    ElectricalChains.start(owner, target, output);
                }
            } else if (hit instanceof BlockHitResult block && output >= 3) {
                // The sphere radius is twice the output's radius and uses the output's hardness.
                // Block hits at output 1 or 2 destroy nothing.
                final double radius = ElectricalBolts.radius(output) * 2.0;
                BlockDestruction.apply(
                        level,
                        owner,
                        block.getBlockPos().getCenter(),
                        getDeltaMovement(),
                        new DestructionShape("sphere", radius, radius, radius),
                        ElectricalBolts.hardness(output),
                        new DestructionPolicy(false, true, 256, 1.0F));
            }
        }
        // The bolt is discarded after any counted hit, even when it has no living owner.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("electrical_color", visualColor());
        output.putInt("electrical_output", this.output);
        output.putInt("electrical_age", age);
        output.putDouble("electrical_travelled", travelled);
        output.putBoolean("electrical_spent", spent);
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        entityData.set(VISUAL_COLOR, input.getIntOr("electrical_color", 2735103));
        output = Math.clamp(input.getIntOr("electrical_output", 1), 1, 5);
        age = input.getIntOr("electrical_age", 0);
        // age and travelled are restored so a reloaded bolt keeps its remaining range. A negative
        // stored distance is raised to 0, and output is clamped again to 1–5.
        travelled = Math.max(0.0, input.getDoubleOr("electrical_travelled", 0.0));
        spent = input.getBooleanOr("electrical_spent", false);
    }
}
