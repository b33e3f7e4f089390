/*
 * Lets a mode-switch ability act as one input slot of a mechanical-arms controller: when it starts
 * it focuses the controller on its configured arm index, and when it ends it releases that focus.
 * Modes cycle and are confirmed on release, and a stored selection that is not a configured mode
 * is reset to default_mode at start and on every server tick. The controller is resolved by
 * reference at each focus change, and nothing happens if it is not a MechanicalArmsAbility.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MechanicalArmControlAbility extends ModeSwitchAbility {
   /**
    * Reads modes, a default_mode that must be one of them, the controller reference and an index
    * from 0 to 7 inclusive, plus the common properties, state and energy bar usages.
    */
   public static final MapCodec<MechanicalArmControlAbility> CODEC = RecordCodecBuilder.mapCodec(
      instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, net.threetag.palladium.power.ability.ModeSwitchAbility.Mode.CODEC)
               .fieldOf("modes")
               .forGetter(ModeSwitchAbility::getModes),
            Codec.STRING.fieldOf("default_mode").forGetter(ability -> ability.defaultMode),
            AbilityReference.CODEC.fieldOf("controller").forGetter(ability -> ability.controller),
            Codec.intRange(0, 7).fieldOf("index").forGetter(ability -> ability.index),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
         )
         .apply(instance, MechanicalArmControlAbility::new)
   );
   private final String defaultMode;
   private final AbilityReference controller;
   private final int index;

   public MechanicalArmControlAbility(
      Map<String, net.threetag.palladium.power.ability.ModeSwitchAbility.Mode> modes,
      String defaultMode,
      AbilityReference controller,
      int index,
      AbilityProperties properties,
      AbilityStateManager stateManager,
      List<EnergyBarUsage> energyBarUsages
   ) {
      // Rejecting an unknown default mode guarantees ensureSelection a valid fallback.
      super(modes, Selection.CYCLE, Confirm.RELEASE, false, properties, stateManager, energyBarUsages);
      if (!modes.containsKey(defaultMode)) {
         throw new IllegalArgumentException("Unknown default mode");
      } else {
         this.defaultMode = defaultMode;
         this.controller = controller;
         this.index = index;
      }
   }

   /**
    * Writes the default into the active-key component whenever the current key is not among the
    * configured modes.
    */
   public void ensureSelection(AbilityInstance<?> instance) {
      if (!this.getModes().containsKey(this.getActiveKey(instance))) {
         instance.set(PalladiumDataComponents.Abilities.MODE_SWITCH_ACTIVE_KEY.get(), this.defaultMode);
      }
   }

   /**
    * On the server, the selection is repaired first, then the resolved controller is asked to
    * focus this slot's index; lastTick does the same with false.
    */
   public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
      if (!entity.level().isClientSide()) {
         this.ensureSelection(instance);
         AbilityInstance<?> target = AbilityLookup.resolve(this.controller, DataContext.forAbility(entity, instance));
         if (target != null && target.getAbility() instanceof MechanicalArmsAbility) {
            ((MechanicalArmsAbility)target.getAbility()).focus(entity, target, this.index, true);
         }
      }
   }

   public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
      if (!entity.level().isClientSide()) {
         AbilityInstance<?> target = AbilityLookup.resolve(this.controller, DataContext.forAbility(entity, instance));
         if (target != null && target.getAbility() instanceof MechanicalArmsAbility) {
            ((MechanicalArmsAbility)target.getAbility()).focus(entity, target, this.index, false);
         }
      }
   }

   @Override
   public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
      if (!entity.level().isClientSide()) {
         this.ensureSelection(instance);
      }

      return true;
   }

   @Override
   public AbilitySerializer<?> getSerializer() {
      return FenviliaAbilities.MECHANICAL_ARM_CONTROL.get();
   }

   public static final class Serializer extends FenviliaAbilitySerializer<MechanicalArmControlAbility> {
      @Override
      public MapCodec<MechanicalArmControlAbility> codec() {
         return MechanicalArmControlAbility.CODEC;
      }

      @Override
      public void addDocumentation(CodecDocumentationBuilder<Ability, MechanicalArmControlAbility> builder, HolderLookup.Provider provider) {
         builder.setDescription(
            "Native independent mode HUD/storage with held input focus for a configured mechanical-arm controller. Does not add a separate mode save store."
         );
         builder.add("modes", TYPE_ANY, "Native modes.");
         builder.add("default_mode", TYPE_STRING, "Initial native selection.");
         builder.add("controller", TYPE_STRING, "Controller ability reference.");
         builder.add("index", TYPE_INT, "Control slot index.");
      }
   }
}
