/*
 * Changes stamina once, on the ability's first tick on the server. The amount is a share of the
 * maximum stamina, scaled by the stamina-rate game rule and the signed percentage. It is read from
 * and written to the entity's integer attachments through PlayerAttachments. When a progression
 * attachment is configured, the same signed change is added to that attachment as well. Nothing
 * happens on the client or when the rule is zero. With requireMissingStamina set, nothing happens
 * when stamina is negative or already at its maximum.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.PowerRules;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Restores or drains stamina through attachments when the ability activates.
 */
public final class ModifyStaminaRegenAbility extends Ability {
    public static final MapCodec<ModifyStaminaRegenAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.DOUBLE.fieldOf("percentage").forGetter(a -> a.percentage),
            Codec.BOOL.optionalFieldOf("require_missing_stamina", false).forGetter(a -> a.requireMissingStamina),
            Identifier.CODEC.optionalFieldOf("progression_attachment").forGetter(a -> a.progression),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ModifyStaminaRegenAbility::new));

    /**
     * Signed: a positive value restores stamina and a negative value drains it. Only its magnitude
     * enters the formula.
     */
    private final double percentage;
    private final boolean requireMissingStamina;
    /**
     * Attachment id that also receives the applied change; when empty, only stamina is written.
     */
    private final Optional<Identifier> progression;

    /**
     * Convenience form with no progression attachment.
     */
    public ModifyStaminaRegenAbility(double percentage, boolean requireMissingStamina,
                                     AbilityProperties properties, AbilityStateManager state,
                                     List<EnergyBarUsage> usages) {
        this(percentage, requireMissingStamina, Optional.empty(), properties, state, usages);
    }

    public ModifyStaminaRegenAbility(double percentage, boolean requireMissingStamina,
                                     Optional<Identifier> progression,
                                     AbilityProperties properties, AbilityStateManager state,
                                     List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.percentage = percentage;
        this.requireMissingStamina = requireMissingStamina;
        this.progression = progression;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.MODIFY_STAMINA_REGEN.get();
    }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // The pattern binding supplies the ServerLevel that is needed later to read the game rule.
        if (!(entity.level() instanceof ServerLevel level)) return;
        int max = PlayerAttachments.get(entity, "fenvilia:stamina/max");
        int stamina = PlayerAttachments.get(entity, "fenvilia:stamina");
        // This guard ensures stamina < max on the capping path below, so max - stamina is at least
        // 1 there.
        if (requireMissingStamina && (stamina < 0 || stamina >= max)) return;
        // Read at every activation, so a change to the rule takes effect at the next activation.
        float rate = level.getGameRules().get(PowerRules.STAMINA_RATE.get());
        if (rate == 0) return;
        // Worked example: max 200, rate 0.75, percentage 50 gives 200*0.75/100 = 1.5, then
        // 1.5*50/100 = 0.75, which Math.max lifts to 1. With max 1000, rate 2 and percentage 150
        // the result is 30. A percentage of 0, or a negative rate, also yields 1.
        int amount = (int) Math.ceil(Math.max(1, max * rate / 100.0F
                * Math.abs(percentage) / 100.0));
        // The sign is applied after rounding, so ceil rounds the magnitude up for drains as well.
        // For example, percentage -50 with a magnitude of 1 gives -1, and percentage 0 gives +1.
        amount *= percentage < 0 ? -1 : 1;
        // Caps a restore at the remaining gap. For example, max 100, stamina 95 and an amount of
        // 10 give 5. A negative amount passes through unchanged.
        if (requireMissingStamina) amount = Math.min(amount, max - stamina);
        // Without requireMissingStamina the sum is written unclamped, so it can exceed max or go
        // below zero.
        PlayerAttachments.set(entity, "fenvilia:stamina", stamina + amount);
        // amount is reassigned above, so it cannot be captured by the lambda; this effectively
        // final copy carries the same value.
        int restored = amount;
        progression.ifPresent(id -> PlayerAttachments.set(entity, id.toString(),
                PlayerAttachments.<Integer>get(entity, id.toString()) + restored));
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ModifyStaminaRegenAbility> {
        public MapCodec<ModifyStaminaRegenAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, ModifyStaminaRegenAbility> builder, HolderLookup.Provider registries) {
            builder.add("percentage", SettingType.simple("Number"), "Percentage modifier applied to stamina regeneration.");
            builder.addOptional("require_missing_stamina", SettingType.simple("Boolean"), "Only apply regeneration while stamina is below its maximum.");
            builder.addOptional("progression_attachment", SettingType.simple("String"), "Data attachment receiving successful ability progression.");
            builder.setDescription("Restores max-stamina * stamina_rate / 100 * percentage / 100 on activation; stamina_rate is a percentage (0.75 = 0.75%). Retains the legacy minimum magnitude of one. Negative percentage drains stamina instead. Combine with interval conditions. require_missing_stamina caps recovery at max and preserves the legacy exhausted-state restriction; progression_attachment optionally records the change.");
        }
    }
}
