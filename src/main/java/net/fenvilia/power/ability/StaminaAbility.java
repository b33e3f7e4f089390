/*
 * Keeps a player's stamina attachments in step on the server. While enabled, each ability instance
 * recomputes regeneration, path progression and the stored percentage, but only when a watched
 * attachment has changed or on every 80th entity tick. firstTick subscribes to five attachments
 * and keeps the cancel callbacks in a Binding, and lastTick runs them. update does the arithmetic
 * and writes the results back.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gamerules.GameRules;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AttachmentChanges;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.PowerAttributes;
import net.fenvilia.power.PowerRules;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Attachment-driven stamina progression; regeneration every 80 ticks. Negative stamina is retained. */
public final class StaminaAbility extends Ability {
   public static final MapCodec<StaminaAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
      propertiesCodec(), stateCodec(), energyBarUsagesCodec()
   ).apply(instance, StaminaAbility::new));

   /**
    * Per-instance subscription state. dirty starts true so the first enabled server tick always
    * updates, markDirty is the shared callback given to each subscription, and close collects the
    * callbacks that cancel them.
    */
   private static final class Binding { boolean dirty = true; final Runnable markDirty = () -> this.dirty = true; final java.util.List<Runnable> close = new java.util.ArrayList<>(); }
   /**
    * Weak keys tie each binding's place in the map to its ability instance.
    */
   private final Map<AbilityInstance<?>, Binding> bindings = new WeakHashMap<>();

   public StaminaAbility(AbilityProperties properties, AbilityStateManager stateManager, java.util.List<EnergyBarUsage> usages) { super(properties, stateManager, usages); }
   @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.STAMINA.get(); }
   @Override public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
      if (entity.level().isClientSide()) return;
      // Closes any earlier binding for this instance first, so a repeated firstTick never leaves
      // two sets of subscriptions.
      lastTick(entity, instance);
      Binding binding = new Binding();
      for (String id : List.of("stamina", "stamina/max", "stamina/use", "mana_stamina/path", "stamina_mana/adaptive_stamina_use"))
         binding.close.add(AttachmentChanges.subscribe(entity, PlayerAttachments.type("fenvilia:" + id), binding.markDirty));
      bindings.put(instance, binding);
   }
   @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) { Binding binding = bindings.remove(instance); if (binding != null) binding.close.forEach(Runnable::run); }

   @Override
   public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
      if (!enabled || !(entity.level() instanceof ServerLevel)) return true;
      Binding binding = bindings.get(instance);
      // Uses the entity's own tick count, so pulses fall on multiples of 80 rather than counting
      // from activation.
      boolean regeneration = entity.tickCount % 80 == 0;
      // Every 80 ticks regeneration also forces a refresh, even without attachment changes.
      if (binding != null && (binding.dirty || regeneration)) {
         binding.dirty = false;
         update(entity, regeneration);
      }
      return true;
   }

   /**
    * Public and static so other code can force a recalculation. It casts the level to ServerLevel,
    * so it must only be called on the server.
    */
   public static void update(LivingEntity entity, boolean regeneration) {
      GameRules rules = ((ServerLevel) entity.level()).getGameRules();
      int storedMaximum = PlayerAttachments.get(entity, "fenvilia:stamina/max");
      // A stored maximum of 0 means unset and is treated as 50. The progress step below adds onto
      // this effective value.
      int maximum = storedMaximum == 0 ? 50 : storedMaximum;
      // The 2000 cap limits regeneration and progress thresholds; a larger maximum is still stored
      // unchanged.
      int capped = Math.min(maximum, 2000);
      int stamina = PlayerAttachments.get(entity, "fenvilia:stamina"); int path = PlayerAttachments.get(entity, "fenvilia:mana_stamina/path");
      int use = PlayerAttachments.get(entity, "fenvilia:stamina/use"); int adaptiveUse = PlayerAttachments.get(entity, "fenvilia:stamina_mana/adaptive_stamina_use");
      if (regeneration) {
         float ratePercent = rules.get(PowerRules.STAMINA_RATE.get());
         // Regeneration is a game-rule percentage of the maximum, at least 1 for a non-zero rate
         // up to 2000: maximum 50 at rate 10 gives 5. Above 2000 the base is 2000 and there is no
         // floor. The attribute then scales the result.
         int regeneratedAmount = ratePercent == 0F ? 0 : maximum > 2000
            ? Math.round(2000F * ratePercent / 100F) : Math.max(1, Math.round(maximum * ratePercent / 100F));
         regeneratedAmount = Math.round(regeneratedAmount * (float) entity.getAttributeValue(PowerAttributes.STAMINA_REPLENISHMENT));
         int stability = RegistryPlayerData.effectiveCyberneticStability(entity);
         // Stamina rises only while below the share left by cybernetic stability: stability 20 on
         // maximum 50 stops adding at 40. One pulse may overshoot that threshold.
         if (stamina < maximum * (1.0 - stability / 100.0)) stamina += regeneratedAmount;
         // Path 3 also adds 80% of each regenerated amount to its adaptive counter, for example
         // round(5 × 0.8) = 4.
         if (path == 3) { adaptiveUse += Math.round(regeneratedAmount * 0.8F); PlayerAttachments.set(entity, "fenvilia:stamina_mana/adaptive_stamina_use", adaptiveUse); }
         PlayerAttachments.set(entity, "fenvilia:stamina", stamina);
      }
      // Progress per path: paths 1 and 3 earn 1 once their counter reaches the capped maximum, and
      // path 4 earns 2. Path 2 earns 3 below 800 but needs three times the cap for 1 from 800 up,
      // so a cap of 900 needs 2700 use. Path 0 never progresses.
      int progress = 0;
      // Path 2 at a capped value of exactly 800 uses the second branch.
      if (path == 1 && use >= capped) progress = 1;
      else if (path == 2 && capped < 800 && use >= capped) progress = 3;
      else if (path == 2 && capped >= 800 && use >= capped * 3) progress = 1;
      else if (path == 3 && adaptiveUse >= capped) progress = 1;
      else if (path == 4 && use >= capped) progress = 2;
      if (progress > 0) {
         // Path 3 progresses on the adaptive counter, the other paths on stamina/use.
         PlayerAttachments.set(entity, path == 3 ? "fenvilia:stamina_mana/adaptive_stamina_use" : "fenvilia:stamina/use", 0);
         // The game-rule step is multiplied by the earned progress; an unset maximum is written as
         // 50 plus that amount.
         int progressStep = rules.get(PowerRules.STAMINA_PROGRESS_RATE.get());
         maximum = maximum + progressStep * progress;
         PlayerAttachments.set(entity, "fenvilia:stamina/max", maximum);
      }
      // Stamina as a percentage of the maximum.
      int percentage = maximum == 0 ? 0 : Math.round(stamina * 100F / maximum);
      // Writes stamina/diff only when the rounded percentage changes. Stamina 35 of 50 stores 70,
      // and negative stamina stores a negative value.
      if ((Integer) PlayerAttachments.get(entity, "fenvilia:stamina/diff") != percentage) PlayerAttachments.set(entity, "fenvilia:stamina/diff", percentage);
   }
   /**
    * Supplies the codec and a one-line description; the ability has no settings beyond the
    * standard ones.
    */
   public static final class Serializer extends FenviliaAbilitySerializer<StaminaAbility> { @Override public MapCodec<StaminaAbility> codec() { return CODEC; } @Override public void addDocumentation(CodecDocumentationBuilder<Ability, StaminaAbility> builder, HolderLookup.Provider provider) { builder.setDescription("Attachment-driven stamina progression; regeneration every 80 ticks. Negative stamina is retained."); } }
}
