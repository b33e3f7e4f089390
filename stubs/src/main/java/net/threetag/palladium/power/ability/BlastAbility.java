// Stand-in for Palladium's BlastAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.EntityUtil;

/**
 * A single blast: on activation it fixes a line from the eyes along the look direction; the blast
 * front then travels {@code speed} blocks a tick along it and applies its impact at the first hit.
 */
public class BlastAbility extends Ability {

    public static final MapCodec<BlastAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("beam").forGetter(a -> a.beamId),
            BeamImpact.CODEC.codec().fieldOf("impact").forGetter(a -> a.impact),
            Codec.FLOAT.optionalFieldOf("speed", 2.0F).forGetter(a -> a.speed),
            Codec.FLOAT.optionalFieldOf("length", 5.0F).forGetter(a -> a.length),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, BlastAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("blast", new Serializer());

    public final Identifier beamId;
    public final BeamImpact impact;
    public final float speed;
    public final float length;

    public BlastAbility(Identifier beamId, BeamImpact impact, float speed, float length, AbilityProperties properties,
                        AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.beamId = beamId;
        this.impact = impact;
        this.speed = speed;
        this.length = length;
    }

    /** The running blast of the instance, or null. */
    public ActiveBlast getBlast(AbilityInstance<?> instance) {
        return instance.get(PalladiumDataComponents.Abilities.BLAST.get());
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        Vec3 origin = entity.getEyePosition();
        double distance = this.impact.maxDistance().get(DataContext.forAbility(entity, instance));
        Vec3 target = origin.add(EntityUtil.getLookVector(entity).scale(distance));
        instance.set(PalladiumDataComponents.Abilities.BLAST.get(), new ActiveBlast(origin, target, entity.level().getGameTime()));
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        ActiveBlast active = this.getBlast(instance);
        if (active != null && !entity.level().isClientSide()) {
            long elapsed = entity.level().getGameTime() - active.startTime();
            double full = active.origin().distanceTo(active.target());
            double travelled = (elapsed - 1L) * this.speed;
            if (elapsed > 0L && full > 0 && travelled < full) {
                Vec3 direction = active.target().subtract(active.origin()).normalize();
                Vec3 start = active.origin().add(direction.scale(travelled));
                Vec3 end = active.origin().add(direction.scale(Math.min(elapsed * this.speed, full)));
                HitResult hit = EntityUtil.rayTraceWithEntities(entity, start, end, start.distanceTo(end), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, candidate -> candidate != entity && EntityUtil.canBeTraced(candidate));
                if (hit.getType() != HitResult.Type.MISS) {
                    this.impact.apply(entity, instance, hit, this.beamId);
                    instance.set(PalladiumDataComponents.Abilities.BLAST.get(), new ActiveBlast(active.origin(), hit.getLocation(), active.startTime()));
                }
            }
        }
        return instance.getAnimationTimerProgress(1.0F) > 0F;
    }

    @Override
    public AbilitySerializer<? extends BlastAbility> getSerializer() {
        return SERIALIZER;
    }

    /** A blast in flight: from where to where, started at which game time. */
    public record ActiveBlast(Vec3 origin, Vec3 target, long startTime) {
    }

    /** Reads "palladium:blast". */
    public static class Serializer extends AbilitySerializer<BlastAbility> {
        @Override
        public MapCodec<BlastAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BlastAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("A single blast travelling along the look direction, applying its impact at the first hit.");
            builder.add("beam", TYPE_IDENTIFIER, "Beam renderer id.");
            builder.add("impact", TYPE_ANY, "Damage, damage type, max distance and hit actions.");
            builder.addOptional("speed", TYPE_FLOAT, "Blocks travelled per tick.", 2.0F);
            builder.addOptional("length", TYPE_FLOAT, "Visible length of the blast.", 5.0F);
        }
    }
}
