/*
 * Keeps the holder's breeding cooldowns reset by calling BreedingCooldowns.reset on every enabled
 * tick, but only when the holder is an AgeableMob. Any other holder, players included, is left
 * untouched. The ability keeps no state of its own beyond the common ability settings.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.entity.BreedingCooldowns;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Only resets the breeding cooldowns of the entity that holds this ability. It does not scan,
 * mature or breed nearby entities; that stays with vanilla and {@link net.fenvilia.entity.BreedingCooldowns}.
 */
public final class BreedingReadyAbility extends Ability {

    /**
     * Only the common properties, state and energy-bar settings; there is nothing else to
     * configure.
     */
    public static final MapCodec<BreedingReadyAbility> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(propertiesCodec(), stateCodec(), energyBarUsagesCodec())
                    .apply(instance, BreedingReadyAbility::new));

    public BreedingReadyAbility(AbilityProperties properties, AbilityStateManager stateManager,
                                List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.BREEDING_READY.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Because this runs every enabled tick, a cooldown that breeding sets is reset again on
        // the next tick; when the holder is not an AgeableMob nothing is called.
        if (enabled && entity instanceof AgeableMob) {
            BreedingCooldowns.reset(entity);
        }
        // Returns true whether or not a reset happened.
        return true;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BreedingReadyAbility> {

        @Override
        public MapCodec<BreedingReadyAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BreedingReadyAbility> documentation,
                                     HolderLookup.Provider lookupProvider) {
            documentation.setName("Breeding Ready (fenvilia:breeding_ready)");
            documentation.setDescription("Keeps the adult holder's vanilla breeding age and Fenvilia family cooldown at zero while enabled. Does not mature babies, start love mode, spawn offspring, scan nearby entities or bypass consent/trust rules. Only nonzero cooldowns are written.");
        }
    }
}
