/*
 * Rebuilds Palladium's healing ability as this subclass, so decoding keeps its interval, amount,
 * properties, state and energy bar usages. On ticks where tickCount is a multiple of interval, for
 * abilities recovery_1 to recovery_7 of power fenvilia:attributes, it measures health around the
 * inherited tick. It does this only while any researcher is active, and reports the change to
 * GeneticResearchEvents. Every other tick falls straight through to plain healing.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.research.GeneticResearchEvents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.HealingAbility;

/** Palladium healing that credits genetic research for health restored by the attribute recovery abilities. */
public final class GeneticRecoveryAbility extends HealingAbility {
    /**
     * Decoding wraps each HealingAbility in this subclass; encoding passes it back unchanged,
     * since the subclass is itself a HealingAbility.
     */
    public static final MapCodec<HealingAbility> CODEC = HealingAbility.CODEC.xmap(GeneticRecoveryAbility::new, ability -> ability);
    private static final Identifier ATTRIBUTES = Identifier.parse("fenvilia:attributes");
    private GeneticRecoveryAbility(HealingAbility basis) {
        super(basis.interval, basis.amount, basis.getProperties(), basis.getStateManager(), basis.getEnergyBarUsages());
    }
    @Override public AbilitySerializer<HealingAbility> getSerializer() { return FenviliaAbilities.GENETIC_RECOVERY.get(); }
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Any failed check skips measurement. String.matches needs a whole-key match, so
        // recovery_8 or recovery_10 is excluded.
        if (GeneticResearchEvents.activeResearchers() == 0 || !enabled || entity.level().isClientSide() || entity.tickCount % interval != 0
                || !ATTRIBUTES.equals(instance.getPowerInstance().getPowerId()) || !instance.getAbility().getKey().matches("recovery_[1-7]"))
            return super.tick(entity, instance, enabled);
        float before = entity.getHealth(); boolean ticked = super.tick(entity, instance, enabled);
        // The reported value is the raw health difference across the inherited tick, so it can be
        // zero.
        GeneticResearchEvents.naturalHealing(entity, entity.getHealth() - before); return ticked;
    }
    public static final class Serializer extends FenviliaAbilitySerializer<HealingAbility> {
        @Override public MapCodec<HealingAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, HealingAbility> builder, HolderLookup.Provider provider) {
            // Reuses the stock healing documentation and then replaces only its description.
            new HealingAbility.Serializer().addDocumentation(builder, provider);
            builder.setDescription("Native healing with genetic research credit for actual health restored by attributes recovery_1 through recovery_7 only.");
        }
    }
}
