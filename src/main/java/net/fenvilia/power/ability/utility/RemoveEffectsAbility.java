/*
 * Strips a configured set of mob effects from the entity on the server, once through firstTick and
 * then on every enabled tick. Both paths share clear, which skips effects the entity does not
 * currently have.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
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

public final class RemoveEffectsAbility extends Ability {
    /**
     * effects uses fieldOf with no default, so the list is required, and decoding fails when it is
     * absent.
     */
    public static final MapCodec<RemoveEffectsAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            MobEffect.CODEC.listOf().fieldOf("effects").forGetter(ability -> ability.effects),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, RemoveEffectsAbility::new));

    private final List<Holder<MobEffect>> effects;

    public RemoveEffectsAbility(List<Holder<MobEffect>> effects, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        // This is an immutable copy, and a null holder in the input throws here.
        this.effects = List.copyOf(effects);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.REMOVE_EFFECTS.get(); }
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) { clear(entity); }
    /**
     * Removal repeats on every enabled tick, so an effect applied again while this stays enabled
     * is removed again on the next enabled tick.
     */
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) { if (enabled) clear(entity); return true; }

    private void clear(LivingEntity entity) {
        // The client side does nothing, so effect removal runs only on the server.
        if (entity.level().isClientSide()) return;
        for (Holder<MobEffect> effect : effects)
            if (entity.hasEffect(effect)) entity.removeEffect(effect);
    }

    public static final class Serializer extends net.fenvilia.power.FenviliaAbilitySerializer<RemoveEffectsAbility> {
        public MapCodec<RemoveEffectsAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, RemoveEffectsAbility> documentation, HolderLookup.Provider lookupProvider) {
            documentation.setDescription("Removes only the configured existing effects while enabled, including on activation. No commands, immunity, world scans or implant-specific logic. Conditions can enable this only while a relevant effect is present.");
            documentation.add("effects", SettingType.list(TYPE_IDENTIFIER), "Effect IDs to remove.");
        }
    }
}
