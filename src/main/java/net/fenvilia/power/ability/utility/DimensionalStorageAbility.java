/*
 * Moves items between a living entity and dimensional storage on activation, storing when store is
 * true and retrieving when it is false. The slot and item type come from the active keys of two
 * mode-switch abilities in the same power, which settings name. The transfer itself, including
 * bank choice, limits and costs, is done by DimensionalStorage.transfer. success_actions run only
 * when that call reports success.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.DimensionalStorage;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class DimensionalStorageAbility extends Ability {
    /**
     * store is required; dynamic_bank is limited to 0..2 and defaults to 0, success_actions
     * defaults to an empty list, and settings defaults to DimensionalStorage.Settings.DEFAULT.
     */
    public static final MapCodec<DimensionalStorageAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.fieldOf("store").forGetter(a -> a.store),
            Codec.intRange(0, 2).optionalFieldOf("dynamic_bank", 0).forGetter(a -> a.bank),
            Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(a -> a.actions),
            DimensionalStorage.Settings.CODEC.optionalFieldOf("settings", DimensionalStorage.Settings.DEFAULT).forGetter(a -> a.settings),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, DimensionalStorageAbility::new));
    private final boolean store;
    private final int bank;
    private final List<Action> actions;
    private final DimensionalStorage.Settings settings;

    /**
     * The action list is kept as an immutable copy.
     */
    public DimensionalStorageAbility(boolean store, int bank, List<Action> actions, DimensionalStorage.Settings settings, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) { super(p,s,e); this.store=store; this.bank=bank; this.actions=List.copyOf(actions); this.settings=settings; }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.DIMENSIONAL_STORAGE.get(); }
    public void firstTick(LivingEntity user, AbilityInstance<?> instance) {
        // Only the server performs transfers; any LivingEntity, not just players, is passed on.
        if (user.level().isClientSide()) return;
        // The selectors are looked up in the power instance that owns this ability, so they must
        // be declared in the same power.
        Map<String, AbilityInstance<?>> abilities = instance.getPowerInstance().getAbilities();
        AbilityInstance<?> slotSelector = abilities.get(settings.slotSelector()), typeSelector = abilities.get(settings.typeSelector());
        // A missing selector ability makes the activation do nothing, with no message and no
        // actions.
        if (slotSelector == null || typeSelector == null) return;
        String slot = ModeSwitchAbility.getActiveKey(slotSelector), type = ModeSwitchAbility.getActiveKey(typeSelector);
        // The slot key must be one to four digits, so "3" becomes slot 3, "slot3" is rejected, and
        // parseInt cannot overflow because the largest value is 9999.
        if (slot == null || type == null || !slot.matches("[0-9]{1,4}")) return;
        // Actions run with a context built from the user and this ability instance, and only after
        // a transfer returns true.
        if (DimensionalStorage.transfer(user, Integer.parseInt(slot), type, bank, store, settings)) Action.runList(actions, DataContext.forAbility(user, instance));
    }

    /**
     * Provides the codec and documentation text for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<DimensionalStorageAbility> {
        public MapCodec<DimensionalStorageAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, DimensionalStorageAbility> b, HolderLookup.Provider p) {
            b.add("store", SettingType.simple("Boolean"), "Store items when true; retrieve them when false.");
            b.addOptional("dynamic_bank", SettingType.simple("Integer"), "Named storage bank index; zero uses ordinary storage.");
            b.addOptional("success_actions", SettingType.simple("List"), "Actions executed only after the operation succeeds.");
            b.setDescription("Store/retrieve complete ItemStacks, preserving components, counts and equipment sets. Uses storage_slot/storage_type mode selectors, five purchased slots and optional dynamic_bank 1/2 names set by /dimensionalStorage. Server-validated, costs 10 stamina only on success. Never overwrites equipped or stored items. Storage persists through death and loss of the power. success_actions run only after an actual transfer.");
            b.addOptional("settings", SettingType.simple("object"), "Configure power, data_prefix, slot_selector, type_selector, slot_unlock_pattern ({slot}), type_unlock_pattern ({type}), dynamic_unlock_pattern ({bank}), max_slots, stamina_cost and storage_namespace. Different namespaces isolate addon inventories; defaults preserve existing storage.", "legacy defaults");
        }
    }
}
