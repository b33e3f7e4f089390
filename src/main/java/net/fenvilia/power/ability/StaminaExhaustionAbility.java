/*
 * Applies an exhaustion penalty when the ability turns on: heavy Slowness and Weakness for a
 * minute plus a one-time 20-point stamina deduction. Both effects are stripped when it turns off.
 * Both hooks return early on the client, so effects and stamina change only on the server. The
 * nested Serializer hands the codec and a description to the registry, and getSerializer returns
 * that registered entry.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class StaminaExhaustionAbility extends Ability {
    /**
     * Decodes only the shared ability fields, so a definition has no settings of its own beyond
     * properties, state and energy bar usages.
     */
    public static final MapCodec<StaminaExhaustionAbility> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    propertiesCodec(), stateCodec(), energyBarUsagesCodec()
            ).apply(instance, StaminaExhaustionAbility::new));

    public StaminaExhaustionAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.STAMINA_EXHAUSTION.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        // Amplifiers are zero-based, so 3 and 2 give Slowness IV and Weakness III. 1200 ticks at
        // 20 ticks per second is one minute, and the two false flags make the effects non-ambient
        // and hide their particles.
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 1200, 3, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1200, 2, false, false));
        int stamina = (Integer) PlayerAttachments.get(entity, "fenvilia:stamina");
        // The subtraction runs in long and is clamped at Integer.MIN_VALUE, so a very low value
        // can't wrap to a large positive one. There is no floor at zero, so 15 stamina becomes -5.
        PlayerAttachments.set(entity, "fenvilia:stamina", (int) Math.max(Integer.MIN_VALUE, stamina - 20L));
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        // Removes the effects by type, so whatever Slowness or Weakness the entity has is gone
        // after disabling.
        entity.removeEffect(MobEffects.SLOWNESS);
        entity.removeEffect(MobEffects.WEAKNESS);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<StaminaExhaustionAbility> {
        @Override public MapCodec<StaminaExhaustionAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, StaminaExhaustionAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Legacy exhaustion: on enable, Slowness IV and Weakness III for 60 seconds and a one-time 20 stamina penalty; clears both on disable.");
        }
    }
}
