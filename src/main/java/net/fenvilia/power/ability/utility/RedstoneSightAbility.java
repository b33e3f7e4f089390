/*
 * Declares a redstone sight ability whose only setting of its own is a detection range. This class
 * holds that value and the serializer documentation, with no tick or activation logic of its own.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class RedstoneSightAbility extends Ability {
    /**
     * Range must lie between 1 and 128 blocks and defaults to 10 when omitted. The shared
     * property, state and energy bar codecs follow it.
     */
    public static final MapCodec<RedstoneSightAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(1.0D, 128.0D).optionalFieldOf("range", 10.0D).forGetter(ability -> ability.range),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, RedstoneSightAbility::new));

    /**
     * This field is public and final, so other code reads the decoded radius directly, and it
     * cannot change after construction.
     */
    public final double range;

    public RedstoneSightAbility(double range, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.range = range;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.REDSTONE_SIGHT.get();
    }

    public static final class Serializer extends net.fenvilia.power.FenviliaAbilitySerializer<RedstoneSightAbility> {
        public MapCodec<RedstoneSightAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, RedstoneSightAbility> documentation, HolderLookup.Provider lookupProvider) {
            documentation.setDescription("Through-wall redstone outlines for the local player. Incremental loaded-section cache; no chunk loading or terrain rebuilds. Mod signal sources and common redstone properties are detected automatically; fenvilia:redstone_detectable and fenvilia:redstone_hidden customize detection.");
            // The text gives the 1–128 bounds and the default of 10 by hand, so it must be kept in
            // step with the codec.
            documentation.add("range", TYPE_DOUBLE, "Detection radius in blocks, 1-128; default 10.");
        }
    }
}
