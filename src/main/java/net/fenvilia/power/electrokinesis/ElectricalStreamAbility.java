/*
 * Turns Palladium's `BeamAbility` into a beam whose endpoint comes from `ElectricalStreams.trace`,
 * so the drawn beam follows the same grip and ray logic as the stream. The codec decodes an
 * ordinary beam and wraps it in this class; encoding passes the instance through unchanged as a
 * `BeamAbility`.
 */
package net.fenvilia.power.electrokinesis;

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

/** Beam ability whose target follows the electrical stream trace. */
public final class ElectricalStreamAbility extends BeamAbility {
    public static final MapCodec<BeamAbility> CODEC = BeamAbility.CODEC.xmap(ElectricalStreamAbility::new, ability -> ability);
    private ElectricalStreamAbility(BeamAbility base) {
        // Copies every field of the decoded beam so the wrapper behaves like it apart from the
        // overridden methods.
        super(base.beamId, base.impact, base.getProperties(), base.getStateManager(), base.getEnergyBarUsages());
    }
    /**
     * Does no per-tick work and always reports success.
     */
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) { return true; }
    /**
     * Full length while enabled and zero otherwise, which collapses the beam when the ability is
     * off.
     */
    @Override public float beamLengthMultiplier(AbilityInstance<?> instance, float partialTicks) { return instance.isEnabled() ? 1.0F : 0.0F; }
    @Override public HitResult updateTargetPos(LivingEntity entity, AbilityInstance<?> instance, float partialTicks) {
        return ElectricalStreams.trace(entity, partialTicks);
    }
    @Override public AbilitySerializer<BeamAbility> getSerializer() { return FenviliaAbilities.ELECTRICAL_STREAM.get(); }

    public static final class Serializer extends FenviliaAbilitySerializer<BeamAbility> {
        @Override public MapCodec<BeamAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, BeamAbility> builder, HolderLookup.Provider lookup) {
            // Reuses the plain beam serializer's documentation, since the codec reads the same
            // fields.
            new BeamAbility.Serializer().addDocumentation(builder, lookup);
        }
    }
}
