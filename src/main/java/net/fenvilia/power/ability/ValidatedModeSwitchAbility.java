/*
 * Extends Palladium's mode switch to keep the selected mode valid. Each server tick, if no mode is
 * active or the active mode's conditions fail, it switches to the first mode that currently
 * passes, then runs the native tick. Only the modes map is read from data. Selection style and
 * confirmation are fixed in the constructor, which also rejects an empty map.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public class ValidatedModeSwitchAbility extends ModeSwitchAbility {
    /**
     * modes is required, and each key is the string later stored as the active selection.
     */
    public static final MapCodec<ValidatedModeSwitchAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, ModeSwitchAbility.Mode.CODEC).fieldOf("modes").forGetter(ModeSwitchAbility::getModes),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, ValidatedModeSwitchAbility::new));

    public ValidatedModeSwitchAbility(Map<String, ModeSwitchAbility.Mode> modes, AbilityProperties properties,
            AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        // Selection, confirmation and the boolean flag are fixed here, so only the modes map is
        // configurable.
        super(modes, ModeSwitchAbility.Selection.CYCLE, ModeSwitchAbility.Confirm.RELEASE, true,
                properties, stateManager, energyBarUsages);
        // The check runs after super because the superclass constructor must be called first. An
        // empty map is rejected with IllegalArgumentException instead of building a switch with
        // nothing to fall back to.
        if (modes.isEmpty()) throw new IllegalArgumentException("No modes");
    }

    @Override
    public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled) {
        // Selection is repaired only on the server. On the client this block is skipped and
        // control goes straight to the native tick.
        if (!user.level().isClientSide()) {
            DataContext context = DataContext.forAbility(user, instance);
            ModeSwitchAbility.Mode active = this.getActiveMode(instance);
            // Fall back to the first mode whose conditions pass
            if (active == null || !active.conditions().test(context)) {
                // Scans in the map's iteration order and stores the key of the first mode whose
                // conditions pass. If none pass, the stored selection stays as it was, even when
                // it is null or invalid.
                for (Map.Entry<String, ModeSwitchAbility.Mode> entry : this.getModes().entrySet()) {
                    if (entry.getValue().conditions().test(context)) {
                        instance.set(PalladiumDataComponents.Abilities.MODE_SWITCH_ACTIVE_KEY.get(), entry.getKey());
                        break;
                    }
                }
            }
        }
        // The native tick runs on every call on both sides, after any fallback, so it sees the
        // repaired selection.
        return super.tick(user, instance, enabled);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.VALIDATED_MODE_SWITCH.get(); }

    public static final class Serializer extends FenviliaAbilitySerializer<ValidatedModeSwitchAbility> {
        @Override public MapCodec<ValidatedModeSwitchAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ValidatedModeSwitchAbility> builder, HolderLookup.Provider provider) {
            builder.add("modes", SettingType.simple("List"), "Available modes and their activation conditions.");
            builder.setDescription("Native mode switch with an eligible fallback when the selected mode is unavailable. Retains valid selection when its input is released or controls are hidden.");
        }
    }
}
