/*
 * Commits a stamina path, numbered 1 to 4, into the mana_stamina/path attachment the first time
 * the ability activates on the server, then switches off the power that offers the choice. The
 * static select method holds the logic, so it can be called without an ability instance. A stored
 * path of 0 means none has been chosen yet.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Commits one permanent stamina path and removes the selection power. */
public final class SelectStaminaPathAbility extends Ability {
   /**
    * The codec bounds path to 1..4, the same range select enforces, so a decoded ability never
    * reaches that exception.
    */
   public static final MapCodec<SelectStaminaPathAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
      Codec.intRange(1, 4).fieldOf("path").forGetter(ability -> ability.path),
      propertiesCodec(), stateCodec(), energyBarUsagesCodec()
   ).apply(instance, SelectStaminaPathAbility::new));
   private final int path;

   public SelectStaminaPathAbility(int path, AbilityProperties properties, AbilityStateManager stateManager,
                                   java.util.List<EnergyBarUsage> usages) {
      super(properties, stateManager, usages);
      this.path = path;
   }

   @Override
   public AbilitySerializer<?> getSerializer() {
      return FenviliaAbilities.SELECT_STAMINA_PATH.get();
   }

   /**
    * Runs once per activation and ignores the result of select, so activating after a path is
    * chosen changes nothing.
    */
   @Override
   public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
      if (entity.level().isClientSide()) return;
      select(entity, this.path);
   }

   public static boolean select(LivingEntity entity, int path) {
      // The range check comes before the side and attachment checks, so a bad path throws even on
      // the client.
      if (path < 1 || path > 4) throw new IllegalArgumentException("Stamina path must be 1-4");
      // Returns false without writing on the client or when any non-zero path is already stored,
      // which makes the first choice permanent.
      if (entity.level().isClientSide() || (Integer) PlayerAttachments.get(entity, "fenvilia:mana_stamina/path") != 0) return false;
      // The path is written before the selection power is switched off; returning true reports
      // that both happened.
      PlayerAttachments.set(entity, "fenvilia:mana_stamina/path", path);
      GeneticPowers.setPower(entity, "fenvilia:generic/stamina_path", false);
      return true;
   }

   public static final class Serializer extends FenviliaAbilitySerializer<SelectStaminaPathAbility> {
      @Override
      public MapCodec<SelectStaminaPathAbility> codec() {
         return CODEC;
      }

      @Override
      public void addDocumentation(CodecDocumentationBuilder<Ability, SelectStaminaPathAbility> builder,
                                   HolderLookup.Provider provider) {
         builder.add("path", SettingType.simple("String"), "Stamina progression path to select.");
         builder.setDescription("Selects one permanent stamina path if no path has been chosen, then removes the selection power.");
      }
   }
}
