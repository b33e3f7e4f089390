/*
 * Charges a fixed stamina cost once each time the ability activates, by passing the amount and an
 * optional progression attachment id to StaminaAccounting.spend on the server. Only players are
 * charged. Other entities and the client side return before anything is read or written.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** On activation, charges player stamina, records stamina/use and optionally awards equal progression. Non-players incur no cost or attachment reads. Use an interval condition for recurring charges. */
public final class StaminaCostAbility extends Ability {
   /**
    * amount must be zero or more, and progression_attachment decodes to an empty Optional when
    * absent.
    */
   public static final MapCodec<StaminaCostAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
      Codec.intRange(0, Integer.MAX_VALUE).fieldOf("amount").forGetter(ability -> ability.amount),
      Identifier.CODEC.optionalFieldOf("progression_attachment").forGetter(ability -> ability.progression),
      propertiesCodec(), stateCodec(), energyBarUsagesCodec()
   ).apply(instance, StaminaCostAbility::new));

   private final int amount;
   /**
    * Held as an Optional so an absent setting stays absent when re-encoded; it becomes a string
    * only at the spend call.
    */
   private final Optional<Identifier> progression;

   public StaminaCostAbility(int amount, Optional<Identifier> progression, AbilityProperties properties,
                             AbilityStateManager stateManager, java.util.List<EnergyBarUsage> usages) {
      super(properties, stateManager, usages);
      this.amount = amount;
      this.progression = progression;
   }

   @Override
   public void firstTick(LivingEntity user, AbilityInstance<?> instance) {
      // firstTick runs once per activation, so a held ability is charged once, not every tick.
      if (user.level().isClientSide() || !(user instanceof Player)) return;
      // The identifier is passed in its string form, and an absent one is passed as an empty
      // string.
      StaminaAccounting.spend(user, this.amount, this.progression.map(Identifier::toString).orElse(""));
   }

   @Override
   public AbilitySerializer<?> getSerializer() {
      return FenviliaAbilities.STAMINA_COST.get();
   }

   /**
    * Provides the codec and describes both settings for the generated documentation.
    */
   public static final class Serializer extends FenviliaAbilitySerializer<StaminaCostAbility> {
      @Override
      public MapCodec<StaminaCostAbility> codec() {
         return CODEC;
      }

      @Override
      public void addDocumentation(CodecDocumentationBuilder<Ability, StaminaCostAbility> builder,
                                   HolderLookup.Provider provider) {
         builder.setDescription("On activation, charges player stamina, records stamina/use and optionally awards equal progression. Non-players incur no cost or attachment reads. Use an interval condition for recurring charges.");
         builder.add("amount", TYPE_INT, "Stamina and optional progression per activation.");
         builder.add("progression_attachment", TYPE_STRING, "Optional integer progression attachment; players only.");
      }
   }
}
