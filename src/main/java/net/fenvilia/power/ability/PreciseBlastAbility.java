/*
 * Works like the library blast, but the beam ends exactly at the first block or entity along the
 * look direction. On the server, firstTick traces from the eyes out to the impact's maximum
 * distance and stores an ActiveBlast from the eye to that first hit. Each later server tick
 * advances the beam by speed blocks, traces only that new segment with path, applies the impact on
 * a hit and shortens the stored target to the hit point. On the client, firstTick defers entirely
 * to the base blast.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.BlastAbility;
import net.threetag.palladium.util.EntityUtil;

/** Native beam aimed along the look direction and stopping at the first block/entity. */
public final class PreciseBlastAbility extends BlastAbility {
    /**
     * Decodes with the base blast codec and wraps the result in this class. Encoding needs no
     * conversion because the value is already a BlastAbility.
     */
    public static final MapCodec<BlastAbility> CODEC = BlastAbility.CODEC.xmap(PreciseBlastAbility::new, value -> value);

    private PreciseBlastAbility(BlastAbility source) {
        // Copies every base field, so settings decoded by the base codec carry over unchanged.
        super(source.beamId, source.impact, source.speed, source.length, source.getProperties(), source.getStateManager(), source.getEnergyBarUsages());
    }

    @Override public AbilitySerializer<BlastAbility> getSerializer() { return FenviliaAbilities.PRECISE_BLAST.get(); }

    /**
     * The block trace uses collision shapes and ignores fluids. Its squared distance is passed as
     * the entity search limit, so an entity behind the block hit is not returned. Entity
     * candidates come from the segment's bounds inflated by 1, excluding the user and anything
     * EntityUtil cannot trace. If an entity is found it wins, otherwise the block result is
     * returned, which may be a miss.
     */
    public static HitResult path(LivingEntity user, Vec3 origin, Vec3 target) {
        BlockHitResult block = user.level().clip(new ClipContext(origin, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        double blockDistance = origin.distanceToSqr(block.getLocation());
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(user, origin, target, new AABB(origin, target).inflate(1), candidate -> candidate != user && EntityUtil.canBeTraced(candidate), blockDistance);
        return entity != null ? entity : block;
    }

    @Override
    public void firstTick(LivingEntity user, AbilityInstance<?> instance) {
        // The client keeps the base behaviour. Only the server works out the traced endpoint.
        if (user.level().isClientSide()) { super.firstTick(user, instance); return; }
        Vec3 origin = user.getEyePosition();
        // The maximum distance is read through a data context for this user and instance, so it
        // can vary per caster.
        Vec3 target = origin.add(EntityUtil.getLookVector(user).scale(this.impact.maxDistance().get(DataContext.forAbility(user, instance))));
        HitResult hit = path(user, origin, target);
        // The start time is the current game time, which the tick method uses to measure how far
        // the beam has travelled.
        instance.set(PalladiumDataComponents.Abilities.BLAST.get(), new BlastAbility.ActiveBlast(origin, hit.getLocation(), user.level().getGameTime()));
    }

    @Override
    public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean pressed) {
        BlastAbility.ActiveBlast active = this.getBlast(instance);
        if (active != null && !user.level().isClientSide()) {
            long elapsed = user.level().getGameTime() - active.startTime();
            double fullDistance = active.origin().distanceTo(active.target());
            // travelled is the distance covered up to the previous tick, and this tick covers up
            // to elapsed * speed.
            double travelled = (elapsed - 1L) * this.speed;
            // Example with speed 2 and a 5-block beam: elapsed 1 traces 0 to 2, elapsed 2 traces 2
            // to 4, elapsed 3 traces 4 to 5, and at elapsed 4 travelled is 6, so tracing stops.
            // Elapsed 0, the tick firstTick ran in, is skipped.
            if (elapsed > 0L && fullDistance > 0 && travelled < fullDistance) {
                Vec3 direction = active.target().subtract(active.origin()).normalize();
                double nextDistance = Math.min(elapsed * this.speed, fullDistance);
                Vec3 start = active.origin().add(direction.scale(travelled));
                // Only the last segment is stretched by 1.0e-4, so its trace ends slightly past
                // the stored target rather than exactly on it.
                Vec3 end = active.origin().add(direction.scale(nextDistance + (nextDistance >= fullDistance ? 1.0e-4 : 0.0)));
                HitResult hit = path(user, start, end);
                // On a hit the impact is applied, and the stored target is cut down to the hit
                // point. That also ends the beam there for later ticks.
                if (hit.getType() != HitResult.Type.MISS) {
                    this.impact.apply(user, instance, hit, this.beamId);
                    instance.set(PalladiumDataComponents.Abilities.BLAST.get(), new BlastAbility.ActiveBlast(active.origin(), hit.getLocation(), active.startTime()));
                }
            }
        }
        // Keeps running while the animation timer is above zero, whether or not the key is still
        // pressed.
        return instance.getAnimationTimerProgress(1.0F) > 0F;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BlastAbility> {
        @Override public MapCodec<BlastAbility> codec() { return PreciseBlastAbility.CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, BlastAbility> builder, HolderLookup.Provider provider) {
            // Reuses the base blast's field documentation and then replaces its description.
            new BlastAbility.Serializer().addDocumentation(builder, provider);
            builder.setDescription("Native blast with precise entity/block endpoint tracing. Native timing, visuals, damage, damage types and impact actions are retained.");
        }
    }
}
