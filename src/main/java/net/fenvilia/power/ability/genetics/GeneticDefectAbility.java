/*
 * Defines a data-driven ability that performs one named defect, chosen by the operation string,
 * when it is activated on the server. Most operations act in firstTick: timed blindness or hunger,
 * a fixed damage hit, a stamina reduction, or limb-loss rolls gated by a game rule.
 * stamina_collapse acts in lastTick instead. agility_penalty has no tick action and is exposed
 * only through the static agilityPenalty query over all enabled defect instances. Stamina lives in
 * a player attachment under the fenvilia:stamina key.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.ability.LimbLossAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class GeneticDefectAbility extends Ability {
    /**
     * Decoding rejects any string outside the seven listed names. For decoded abilities, the
     * switch in firstTick therefore only sees known values; listed names with no case there simply
     * do nothing on the first tick.
     */
    private static final Codec<String> OPERATIONS = Codec.STRING.validate(value -> List.of(
            "blindness","hunger", "heart_attack", "stamina_drain", "stamina_collapse", "limb_loss", "agility_penalty")
            .contains(value) ? DataResult.success(value) : DataResult.error(() -> "Unknown genetic defect operation: " + value));
    public static final MapCodec<GeneticDefectAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            OPERATIONS.fieldOf("operation").forGetter(ability -> ability.operation), propertiesCodec(), stateCodec(),
            energyBarUsagesCodec()).apply(instance, GeneticDefectAbility::new));

    private final String operation;

    public GeneticDefectAbility(String operation, AbilityProperties properties, AbilityStateManager state,
            List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.operation = operation;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.GENETIC_DEFECT.get();
    }

    /**
     * Returns 2.0 if at least one enabled defect instance on the entity uses agility_penalty, and
     * 0.0 otherwise. Several such instances still give 2.0, not a sum.
     */
    public static float agilityPenalty(LivingEntity entity) {
        return AbilityLookup.enabledInstances(entity, FenviliaAbilities.GENETIC_DEFECT.get()).stream()
                .anyMatch(instance -> instance.getAbility().operation.equals("agility_penalty")) ? 2.0F : 0.0F;
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Effects, damage and attachments are only changed on the server; the ServerLevel is also
        // needed for hurtServer and for the game rule below.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        switch (operation) {
            // 200 ticks (10 seconds) at amplifier 2, with the ambient flag off and particles
            // hidden.
            case "blindness" -> entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 2, false, false));
            // 600 ticks (30 seconds) at amplifier 3, also hidden.
            case "hunger" -> entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 3, false, false));
            // 18 points of generic damage, equal to nine hearts.
            case "heart_attack" -> entity.hurtServer(level, entity.damageSources().generic(), 18.0F);
            case "stamina_drain" ->
                    PlayerAttachments.set(entity, "fenvilia:stamina", PlayerAttachments.<Integer>get(entity, "fenvilia:stamina") - 7);
            case "limb_loss" -> {
                // A chance of zero or below turns the operation off entirely, including the
                // warning message.
                if (level.getGameRules().get(PowerRules.LIMB_LOSS_CHANCE.get()) <= 0.0F) {
                    return;
                }

                // Each of the three rolls is uniform from 1 to 9, because nextInt(9) gives 0 to 8
                // and the +1 shifts that range. LimbLossAbility.applyRolls decides what the rolls
                // do.
                int defectiveLimbsRoll = entity.getRandom().nextInt(9) + 1;

                LimbLossAbility.applyRolls(entity, defectiveLimbsRoll,
                        entity.getRandom().nextInt(9) + 1, entity.getRandom().nextInt(9) + 1);

                // Only players receive the warning; other entities still take the rolls.
                if (entity instanceof ServerPlayer serverPlayer) {
                    serverPlayer.sendSystemMessage(Component.literal("A genetic abnormality has caused temporary structural instability in your musculoskeletal tissue. During initial Fenvilia activation, the sudden physiological strain will result in severe tissue failure and potential loss of limbs.").withStyle(ChatFormatting.RED));
                }
            }
        }
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Only collapses when the interval ends on its final tick.
        if (operation.equals("stamina_collapse") && entity.level() instanceof ServerLevel
                && Math.floorMod(entity.tickCount, 63124) == 63123) {
            // Sets stamina to 1 outright rather than subtracting from it.
            PlayerAttachments.set(entity, "fenvilia:stamina", 1);
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<GeneticDefectAbility> {
        @Override
        public MapCodec<GeneticDefectAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, GeneticDefectAbility> documentation,
                HolderLookup.Provider registries) {
            documentation.add("operation", SettingType.simple("String"),
                    "Operation to perform; see the ability description for supported operations.");
            documentation.setDescription("Legacy genetic defect one-shot effects. Interval and stamina conditions are configured in the power JSON. Stamina collapse runs on the interval's falling edge only.");
        }
    }
}
