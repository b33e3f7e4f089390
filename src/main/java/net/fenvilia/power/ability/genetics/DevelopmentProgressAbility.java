/*
 * Declares a Palladium ability type with no settings of its own beyond the shared properties,
 * state and energy bar usages, and it overrides no tick hooks. Its serializer supplies the codec
 * and the documentation text. The static advance helper forwards a player to
 * DevelopmentProgression with a fixed amount of 15.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.DevelopmentProgression;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class DevelopmentProgressAbility extends Ability {
    /**
     * Decodes only the three base fields, so a JSON entry for this ability has nothing to
     * configure beyond the common ability settings.
     */
    public static final MapCodec<DevelopmentProgressAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(propertiesCodec(), stateCodec(), energyBarUsagesCodec())
            .apply(instance, DevelopmentProgressAbility::new));

    public DevelopmentProgressAbility(AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.DEVELOPMENT_PROGRESS.get();
    }

    /**
     * Static and independent of any ability instance: callers pass the player directly, and the
     * step of 15 is fixed here rather than read from the ability's properties.
     */
    public static void advance(Player player) {
        DevelopmentProgression.advance(player, 15);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<DevelopmentProgressAbility> {
        @Override
        public MapCodec<DevelopmentProgressAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, DevelopmentProgressAbility> documentation, HolderLookup.Provider registries) {
            // Only the documentation builder receives this text; it has no effect on how the
            // ability behaves.
            documentation.setDescription("Enables event-driven development from vanilla statistics. Only changed categories are checked, at most once per second. Controlled by fenvilia:attribute_progress_rate.");
        }
    }
}
