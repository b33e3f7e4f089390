/*
 * Defines an ability that, on its first active tick on the server, reads the current key of a
 * referenced mode-switch ability. It then hands that key, with the configured range, to
 * GeneExtraction for the acting player. The selector reference is resolved against the same power
 * instance, so the mode-switch ability must belong to that power. GeneExtraction does all
 * targeting, loot and killing; this class only gathers the inputs.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.genetics.GeneExtraction;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class GeneExtractorAbility extends Ability {
    /**
     * range is optional and defaults to 2.0 blocks, and values outside 0.1 to 64.0 fail decoding;
     * selector is required.
     */
    public static final MapCodec<GeneExtractorAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(0.1, 64.0).optionalFieldOf("range", 2.0D).forGetter(ability -> ability.range),
            AbilityReference.CODEC.fieldOf("selector").forGetter(ability -> ability.selector),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, GeneExtractorAbility::new));

    private final double range;
    private final AbilityReference selector;

    public GeneExtractorAbility(double range, AbilityReference selector, AbilityProperties properties,
            AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.range = range;
        this.selector = selector;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.GENE_EXTRACTOR.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // The client side and non-player entities do nothing, so extraction happens only on the
        // server and only for players.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        // Null when the reference does not resolve within this power; the check below then turns
        // activation into a no-op.
        AbilityInstance<?> selectorInstance = selector.getInstance(entity, instance.getPowerInstance());
        // Only a mode-switch ability supplies an active key; a reference to any other ability type
        // is ignored without output.
        if (selectorInstance != null && selectorInstance.getAbility() instanceof ModeSwitchAbility) {
            // The active key string is passed through unchanged, and GeneExtraction decides how it
            // maps to a target or slot.
            GeneExtraction.extract(player, range, ModeSwitchAbility.getActiveKey(selectorInstance));
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<GeneExtractorAbility> {
        @Override
        public MapCodec<GeneExtractorAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, GeneExtractorAbility> documentation,
                HolderLookup.Provider registries) {
            documentation.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            documentation.add("selector", SettingType.simple("String"),
                    "Mode-switch ability selecting the operation target or slot.");
            documentation.setDescription("Extracts one selected nucleotide from a non-player mob with Fenvilia genetics, including latent genetics without active powers. Zero-valued traits give no loot and do not kill the target. Kills a valid target before awarding loot. Runs only on activation.");
        }
    }
}
