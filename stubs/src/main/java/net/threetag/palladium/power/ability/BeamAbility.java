// Stand-in for Palladium's BeamAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.EntityUtil;

/** A continuous beam along the look direction; each enabled server tick applies its impact at what it hits. */
public class BeamAbility extends Ability {

    public static final MapCodec<BeamAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("beam").forGetter(a -> a.beamId),
            BeamImpact.CODEC.forGetter(a -> a.impact),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, BeamAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("beam", new Serializer());

    public final Identifier beamId;
    public final BeamImpact impact;

    public BeamAbility(Identifier beamId, BeamImpact impact, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.beamId = beamId;
        this.impact = impact;
    }

    /** How much of the beam's length is shown: all of it while enabled, none otherwise (no grow-in here). */
    public float beamLengthMultiplier(AbilityInstance<?> instance, float partialTicks) {
        return instance.isEnabled() ? 1.0F : 0.0F;
    }

    /** Traces the beam from the eyes along the look direction up to its max distance. */
    public HitResult updateTargetPos(LivingEntity entity, AbilityInstance<?> instance, float partialTick) {
        Vec3 start = entity.getEyePosition(partialTick);
        double distance = this.impact.maxDistance().get(DataContext.forAbility(entity, instance));
        Vec3 end = start.add(EntityUtil.getLookVector(entity, partialTick).scale(distance));
        return EntityUtil.rayTraceWithEntities(entity, start, end, distance, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                candidate -> candidate != entity && EntityUtil.canBeTraced(candidate));
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && !entity.level().isClientSide()) {
            HitResult hit = this.updateTargetPos(entity, instance, 1.0F);
            if (hit.getType() != HitResult.Type.MISS) this.impact.apply(entity, instance, hit, this.beamId);
        }
        return enabled;
    }

    @Override
    public AbilitySerializer<? extends BeamAbility> getSerializer() {
        return SERIALIZER;
    }

    /** Reads "palladium:beam". */
    public static class Serializer extends AbilitySerializer<BeamAbility> {
        @Override
        public MapCodec<BeamAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BeamAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("A continuous beam from the eyes that applies its impact every tick while enabled.");
            builder.add("beam", TYPE_IDENTIFIER, "Beam renderer id.");
            builder.add("impact", TYPE_ANY, "Damage, damage type, max distance and hit actions.");
        }
    }
}
