/*
 * Holds the settings for a zoom ability: a field-of-view multiplier and a transition length in
 * ticks, both read through CODEC with range checks and defaults. The class defines no behaviour of
 * its own. Its fields are public and final so that other code can read them, and the nested
 * Serializer ties CODEC and its documentation to the ZOOM registry entry.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ZoomAbility extends Ability {
    /**
     * The multiplier must lie in 0.01 to 1.0 and defaults to 0.25. transition_ticks must lie in 0
     * to 1200, which is 20 ticks times 60, one minute at 20 ticks per second, and defaults to 6. A
     * value out of range fails decoding instead of being clamped.
     */
    public static final MapCodec<ZoomAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.01, 1.0).optionalFieldOf("multiplier", 0.25).forGetter(a -> a.multiplier),
            Codec.intRange(0, 20 * 60).optionalFieldOf("transition_ticks", 6).forGetter(a -> a.transitionTicks),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ZoomAbility::new));

    public final double multiplier;
    public final int transitionTicks;

    public ZoomAbility(double multiplier, int transitionTicks, AbilityProperties properties, AbilityStateManager stateManager,
            List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.multiplier = multiplier;
        this.transitionTicks = transitionTicks;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        // This must return the same serializer instance that the registry holds for this ability
        // type, so saved or synced abilities resolve back to this class.
        return FenviliaAbilities.ZOOM.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ZoomAbility> {
        @Override
        public MapCodec<ZoomAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ZoomAbility> builder, HolderLookup.Provider provider) {
            // The ranges and defaults named in this documentation have to be kept in step with the
            // limits in CODEC by hand.
            builder.addOptional("multiplier", SettingType.simple("Number"), "Multiplier applied to the result.");
            builder.addOptional("transition_ticks", SettingType.simple("Integer"), "Ticks used to blend the camera transition.");
            builder.setDescription("Multiplies first-person world FOV while enabled. "
                    + "multiplier: 0.01-1 (0.25 = quarter FOV); "
                    + "transition_ticks: smooth start/stop duration, 0 = instant. Strongest active zoom wins. "
                    + "Does not change held-item FOV or targeting.");
        }
    }
}
