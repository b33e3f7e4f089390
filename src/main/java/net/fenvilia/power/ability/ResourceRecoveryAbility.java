/*
 * Restores health or food in periodic pulses while the ability is enabled on the server. Each tick
 * reads an integer attachment and picks the stage with the highest value not above it. It counts
 * ticks per ability instance in elapsed until that stage's interval is reached, then heals or
 * feeds once and restarts the count. With direct_sunlight set, missing sunlight, rain or thunder
 * clear the count instead. lastTick also clears it, so each activation starts from zero.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.player.PlayerAttachments;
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

/** Food/health recovery pulses whose interval is selected by integer attachment stages. */
public final class ResourceRecoveryAbility extends Ability {
   /**
    * One threshold of the stage table: once the attachment reaches value, a pulse fires every
    * interval ticks. The codec bounds both to 1..1,000,000.
    */
   public record Stage(int value, int interval) {
      static final Codec<Stage> CODEC = RecordCodecBuilder.create(instance -> instance.group(
         Codec.intRange(1, 1_000_000).fieldOf("value").forGetter(Stage::value),
         Codec.intRange(1, 1_000_000).fieldOf("interval").forGetter(Stage::interval)
      ).apply(instance, Stage::new));
   }

   /**
    * Decodes the JSON settings, with food_ceiling, amount, saturation and direct_sunlight falling
    * back to 18, 1, 0.5 and false. A resource other than food or health is not rejected here but
    * fails in the constructor.
    */
   public static final MapCodec<ResourceRecoveryAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
      Identifier.CODEC.fieldOf("attachment").forGetter(ability -> ability.attachment),
      Codec.STRING.fieldOf("resource").forGetter(ability -> ability.resource),
      Stage.CODEC.listOf().fieldOf("stages").forGetter(ability -> ability.stages),
      Codec.intRange(1, 20).optionalFieldOf("food_ceiling", 18).forGetter(ability -> ability.foodCeiling),
      Codec.floatRange(0, 100).optionalFieldOf("amount", 1F).forGetter(ability -> ability.amount),
      Codec.floatRange(0, 1).optionalFieldOf("saturation", 0.5F).forGetter(ability -> ability.saturation),
      Codec.BOOL.optionalFieldOf("direct_sunlight", false).forGetter(ability -> ability.directSunlight),
      propertiesCodec(), stateCodec(), energyBarUsagesCodec()
   ).apply(instance, ResourceRecoveryAbility::new));

   private final Identifier attachment;
   private final String resource;
   private final java.util.List<Stage> stages;
   private final int foodCeiling;
   private final float amount;
   private final float saturation;
   private final boolean directSunlight;
   // Per-instance tick counters toward the selected stage's interval.
   private final Map<AbilityInstance<?>, Integer> elapsed = new WeakHashMap<>();

   /**
    * Shorter form for when sunlight is not required; it forwards false for directSunlight.
    */
   public ResourceRecoveryAbility(Identifier attachment, String resource, java.util.List<Stage> stages,
                                  int foodCeiling, float amount, float saturation, AbilityProperties properties,
                                  AbilityStateManager stateManager, java.util.List<EnergyBarUsage> usages) {
      this(attachment, resource, stages, foodCeiling, amount, saturation, false, properties, stateManager, usages);
   }

   public ResourceRecoveryAbility(Identifier attachment, String resource, java.util.List<Stage> stages,
                                  int foodCeiling, float amount, float saturation, boolean directSunlight,
                                  AbilityProperties properties, AbilityStateManager stateManager,
                                  java.util.List<EnergyBarUsage> usages) {
      super(properties, stateManager, usages);
      this.attachment = attachment;
      this.resource = resource;
      // Keeps an unmodifiable copy, so later changes to the caller's list cannot alter stage
      // selection; List.copyOf also rejects null elements.
      this.stages = java.util.List.copyOf(stages);
      this.foodCeiling = foodCeiling;
      this.amount = amount;
      this.saturation = saturation;
      this.directSunlight = directSunlight;
      // Checked after the fields are set, so any other resource string makes construction, and
      // therefore decoding, throw.
      if (!resource.equals("food") && !resource.equals("health")) throw new IllegalArgumentException("Expected food or health resource");
   }

   @Override
   public AbilitySerializer<?> getSerializer() {
      return FenviliaAbilities.RESOURCE_RECOVERY.get();
   }

   @Override
   public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
      // Disabled abilities and the client side return before touching the counter, so a paused
      // instance keeps its count.
      if (!enabled || entity.level().isClientSide()) return true;
      if (directSunlight && (!net.fenvilia.power.SolarAbsorption.sunlight(entity)
         || entity.level().isRaining() || entity.level().isThundering())) {
         // Losing sunlight, or rain or thunder, resets the interval.
         elapsed.remove(instance);
         return true;
      }
      int current = PlayerAttachments.get(entity, attachment.toString());
      Stage selected = null;
      // Picks the highest stage value at or below the attachment. With stages (1,200), (5,100),
      // (10,40) and a value of 7, the 5-stage wins with interval 100. Equal values keep the first
      // listed stage because the comparison is strict.
      for (Stage stage : this.stages) if (current >= stage.value() && (selected == null || stage.value() > selected.value())) selected = stage;
      // An attachment below every stage value means no recovery, and the counter is dropped so a
      // later stage starts counting from one.
      if (selected == null) {
         elapsed.remove(instance);
         return true;
      }
      // The count carries over when the selected stage changes; if it already meets a shorter
      // interval, the pulse fires on this tick.
      int ticks = elapsed.getOrDefault(instance, 0) + 1;
      // Interval 100 fires on the 100th tick after a reset; interval 1 fires every tick.
      if (ticks >= selected.interval()) {
         ticks = 0;
         // Health is restored only to living entities below their maximum.
         if (this.resource.equals("health") && entity.isAlive() && entity.getHealth() < entity.getMaxHealth()) {
            entity.heal(this.amount);
         }
         // Food applies only to players. The float amount is truncated to whole points and then
         // limited by the gap to the ceiling: amount 5 at food level 15 with ceiling 18 adds 3,
         // and amount 0.5 adds nothing.
         if (this.resource.equals("food") && entity instanceof Player player && player.getFoodData().getFoodLevel() < this.foodCeiling) {
            // Never exceed ceiling even if the configured amount is larger.
            int add = Math.min((int) this.amount, this.foodCeiling - player.getFoodData().getFoodLevel());
            if (add > 0) player.getFoodData().eat(add, this.saturation);
         }
      }
      // Stored on every pass, including the reset to 0 after a pulse.
      elapsed.put(instance, ticks);
      return true;
   }

   /**
    * Clearing the counter here makes the next activation wait a full interval.
    */
   @Override
   public void lastTick(LivingEntity entity, AbilityInstance<?> instance) { elapsed.remove(instance); }

   /**
    * Provides the codec and the setting descriptions for the generated ability documentation.
    */
   public static final class Serializer extends FenviliaAbilitySerializer<ResourceRecoveryAbility> {
      @Override
      public MapCodec<ResourceRecoveryAbility> codec() {
         return CODEC;
      }

      @Override
      public void addDocumentation(CodecDocumentationBuilder<Ability, ResourceRecoveryAbility> builder, HolderLookup.Provider provider) {
         builder.setDescription("Reusable recovery pulses selected by an integer attachment. stages contains value/interval pairs; highest reached value wins. resource is health or food. Food never exceeds food_ceiling. Conditions belong to the normal ability state; no Adaptation dependency.");
         builder.add("attachment", TYPE_IDENTIFIER, "Integer attachment selecting the recovery stage.");
         builder.add("resource", TYPE_STRING, "health or food.");
         builder.add("stages", SettingType.simple("list"), "List of value/interval pairs; intervals are measured in ticks.");
         builder.addOptional("food_ceiling", SettingType.intRange(1, 20), "Maximum food level reached by recovery.", 18);
         builder.addOptional("amount", TYPE_FLOAT, "Health or whole food points restored per interval.", 1F);
         builder.addOptional("saturation", TYPE_FLOAT, "Vanilla food saturation modifier.", 0.5F);
         builder.addOptional("direct_sunlight", TYPE_BOOLEAN, "Require open sky and daytime without rain or thunder; losing sunlight resets the interval.", false);
      }
   }
}
