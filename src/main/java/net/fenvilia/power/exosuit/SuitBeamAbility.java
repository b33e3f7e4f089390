/*
 * Adapts Palladium's BeamAbility so a suit beam finds its target through RepulsorAbility.trace.
 * The codec decodes an ordinary beam and rebuilds it as this subclass from the beam's id, impact,
 * properties, state manager and energy bar usages. On encoding it passes the beam through
 * unchanged. The serializer reuses the base beam serializer's documentation.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.BeamAbility;

public final class SuitBeamAbility extends BeamAbility {
    public static final MapCodec<BeamAbility> CODEC =
            BeamAbility.CODEC.xmap(SuitBeamAbility::new, beam -> beam);

    private SuitBeamAbility(BeamAbility beam) {
        super(beam.beamId, beam.impact, beam.getProperties(), beam.getStateManager(), beam.getEnergyBarUsages());
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Skips the base beam tick.
        return true;
    }

    @Override
    public HitResult updateTargetPos(LivingEntity entity, AbilityInstance<?> instance, float renderPartialTick) {
        // The end of the beam id path picks the trace argument: "left" gives 0, "right" gives 1,
        // and anything else gives 2.
        return RepulsorAbility.trace(entity, beamId.getPath().endsWith("left") ? 0
                : beamId.getPath().endsWith("right") ? 1 : 2);
    }

    @Override
    public AbilitySerializer<BeamAbility> getSerializer() {
        // The raw cast lets the registered suit beam serializer be returned under the BeamAbility
        // serializer type.
        return (AbilitySerializer) FenviliaAbilities.SUIT_BEAM.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BeamAbility> {
        @Override
        public MapCodec<BeamAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BeamAbility> builder, HolderLookup.Provider provider) {
            new BeamAbility.Serializer().addDocumentation(builder, provider);
        }
    }
}
