/*
 * Connects the SolarAbsorption helper to the ability lifecycle. Each enabled tick forwards the
 * entity and the passive_only flag to SolarAbsorption.update, and the final tick calls
 * SolarAbsorption.stop. The ability itself stores only that flag and keeps no per-instance data,
 * so all charging, healing and mode behaviour described in the class comment is reached through
 * those two static calls.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SolarAbsorption;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Solar Absorption reserve lifecycle: bounded altitude-based sunlight charging,
 * darkness consumption, healing, Solar Mode drain and the delayed Solar Flare.
 * The {@code passive_only} setting disables Mode/Flare and progression but retains
 * passive charging and healing. Native JSON owns upgrades,
 * attributes and rendering. No global entity scans outside an active flare impact.
 */
public final class SolarAbsorptionAbility extends Ability {
   /**
    * Only passive_only is read from JSON, defaulting to false, alongside the standard properties,
    * state and energy bar usages.
    */
   public static final MapCodec<SolarAbsorptionAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
      Codec.BOOL.optionalFieldOf("passive_only", false).forGetter(ability -> ability.passiveOnly),
      propertiesCodec(), stateCodec(), energyBarUsagesCodec()
   ).apply(instance, SolarAbsorptionAbility::new));

   /**
    * Passed unchanged to every update call; true limits the helper to passive charging and
    * healing.
    */
   private final boolean passiveOnly;

   public SolarAbsorptionAbility(boolean passiveOnly, AbilityProperties properties, AbilityStateManager stateManager,
                                 java.util.List<EnergyBarUsage> usages) {
      super(properties, stateManager, usages);
      this.passiveOnly = passiveOnly;
   }

   @Override
   public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled) {
      // No side check is made here, so update runs on whichever side ticks the ability. A disabled
      // tick skips update without calling stop.
      if (enabled) SolarAbsorption.update(user, passiveOnly);
      return true;
   }

   @Override
   public void lastTick(LivingEntity user, AbilityInstance<?> instance) {
      // Called once when the ability ends; disabled ticks never reach stop, so this is the only
      // cleanup the class triggers.
      SolarAbsorption.stop(user);
   }

   @Override
   public AbilitySerializer<?> getSerializer() {
      return FenviliaAbilities.SOLAR_ABSORPTION.get();
   }

   /**
    * Exposes the codec and repeats the class description for the generated documentation.
    */
   public static final class Serializer extends FenviliaAbilitySerializer<SolarAbsorptionAbility> {
      @Override
      public MapCodec<SolarAbsorptionAbility> codec() {
         return CODEC;
      }

      @Override
      public void addDocumentation(CodecDocumentationBuilder<Ability, SolarAbsorptionAbility> builder,
                                   HolderLookup.Provider provider) {
         builder.addOptional("passive_only", SettingType.simple("Boolean"),
            "Run only the passive solar-absorption behaviour.");
         builder.setDescription("Solar Absorption reserve lifecycle: bounded altitude-based sunlight charging, darkness consumption, healing, Solar Mode drain and the delayed Solar Flare. passive_only disables Mode/Flare and progression while retaining passive charging and healing. Native JSON owns upgrades, attributes and rendering. No global entity scans outside an active flare impact.");
      }
   }
}
