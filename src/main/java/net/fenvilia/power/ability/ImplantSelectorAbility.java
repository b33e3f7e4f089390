/*
 * Builds a mode-switch ability whose modes are the entries of the implants registry, keyed by
 * implant ID, so another ability can read the active key as the implant to use. modes() builds the
 * mode list each time an instance is constructed, including when CODEC decodes one, and passes it
 * to ValidatedModeSwitchAbility. The codec itself carries only the shared properties, state and
 * energy bar usages, so data files cannot add or remove modes.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.registry.FenviliaRegistries;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.icon.ItemIcon;
import net.threetag.palladium.logic.condition.TrueCondition;
import net.threetag.palladium.logic.value.holder.TextComponentValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Native Palladium selection.  Keys are implant IDs, including addon registrations,
 * and implanter uses the selected key directly.
 */
public final class ImplantSelectorAbility extends ValidatedModeSwitchAbility {
    public static final MapCodec<ImplantSelectorAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, ImplantSelectorAbility::new));

    public ImplantSelectorAbility(AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        // Registry entries added after this constructor runs do not appear in this instance's
        // modes.
        super(modes(), properties, state, usages);
    }

    // Implants with a positive selection value come first, in that order; the rest follow.
    private static Map<String, ModeSwitchAbility.Mode> modes() {
        // LinkedHashMap keeps the sorted order as the mode order. If two implants share an ID, the
        // later put replaces the earlier mode, but the key keeps its first position.
        Map<String, ModeSwitchAbility.Mode> modes = new LinkedHashMap<>();
        // Non-positive selections sort as Integer.MAX_VALUE. For example, selections 2, 0 and 1
        // for implants A, B and C give the order C, A, B. Each mode is labelled with the implant's
        // name, uses the item parsed from implant.item() as its icon, and is always available
        // through TrueCondition.
        FenviliaRegistries.IMPLANTS.entries().values().stream()
                .sorted(Comparator.comparingInt(implant -> implant.selection() > 0 ? implant.selection() : Integer.MAX_VALUE))
                .forEach(implant -> modes.put(implant.id(), new ModeSwitchAbility.Mode(new TextComponentValueHolder(Component.literal(implant.name())),
                        Optional.of(new ItemIcon(BuiltInRegistries.ITEM.getValue(Identifier.parse(implant.item())))),
                        TrueCondition.INSTANCE, List.of(), List.of())));
        return modes;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.IMPLANT_SELECTOR.get(); }

    public static final class Serializer extends FenviliaAbilitySerializer<ImplantSelectorAbility> {
        @Override public MapCodec<ImplantSelectorAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, ImplantSelectorAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Native Palladium mode switch populated from the implants registry, including addon entries. "
                    + "No custom input, UI or polling. Keys are implant IDs; usable by fenvilia:implanter type_selector.");
        }
    }
}
