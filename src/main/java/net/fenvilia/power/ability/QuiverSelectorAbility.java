/*
 * Shows and selects the slots of the worn quiver or bullet belt as a mode switch, with the
 * container kind set by the ammunition setting. The mode shown is rebuilt on every query from the
 * container's currently selected ammunition, not from the stored mode key. On the server,
 * firstTick lets Quiver.cycle choose a slot and writes its index as the active mode key. On the
 * client, tick follows the selected slot in a per-instance DisplayState and calls the shared
 * clientPopup when that slot changes.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.weapon.Quiver;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.icon.ItemIcon;
import net.threetag.palladium.logic.condition.TrueCondition;
import net.threetag.palladium.logic.value.holder.TextComponentValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Native mode-switch item with client readback and server mutation. */
public final class QuiverSelectorAbility extends ModeSwitchAbility {
    /**
     * "bullets" maps to bullet belts and any other string maps to arrows. Encoding writes back
     * only those two, so an unknown value is saved as "arrows".
     */
    public static final MapCodec<QuiverSelectorAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("ammunition", "arrows").forGetter(ability -> ability.kind == Quiver.Kind.BULLETS ? "bullets" : "arrows"),
            Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec()).apply(instance, QuiverSelectorAbility::new));
    private final Quiver.Kind kind;
    /**
     * Starts as a no-op. It is static, so a single registered popup serves every instance.
     */
    private static BiConsumer<AbilityInstance<?>, Mode> clientPopup = (instance, mode) -> {};

    /**
     * Replaces the popup for all instances, and rejects null.
     */
    public static void clientPopup(BiConsumer<AbilityInstance<?>, Mode> popup) { clientPopup = Objects.requireNonNull(popup); }

    public QuiverSelectorAbility(String ammunition, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        // Uses the fixed CYCLE selection and RELEASE confirm with the placeholder modes. The
        // ammunition string then sets which container is read.
        super(modes(), Selection.CYCLE, Confirm.RELEASE, true, properties, stateManager, energyBarUsages);
        this.kind = ammunition.equals("bullets") ? Quiver.Kind.BULLETS : Quiver.Kind.ARROWS;
    }

    /**
     * Builds six placeholder modes keyed "0" to "5", labelled "1" to "6", each with an arrow icon.
     * LinkedHashMap keeps that key order. The keys have the same form as the index string
     * firstTick writes.
     */
    private static Map<String, Mode> modes() {
        LinkedHashMap<String, Mode> out = new LinkedHashMap<>();
        for (int i = 0; i < 6; i++) out.put(Integer.toString(i), new Mode(new TextComponentValueHolder(Component.literal(Integer.toString(i + 1))), Optional.of(new ItemIcon(Items.ARROW)), TrueCondition.INSTANCE, List.of(), List.of()));
        return out;
    }

    /**
     * Ignores the stored key and reads the container worn right now.
     */
    @Override public Mode getActiveMode(AbilityInstance<?> entry) { return display(Quiver.worn(entry.getPowerInstance().getEntity(), this.kind)); }

    private static Mode display(ItemStack quiver) {
        ItemStack ammo = Quiver.ammo(quiver);
        // The icon falls back from the ammunition to the container, and then to a fresh default
        // quiver item when nothing is worn.
        ItemStack icon = ammo.isEmpty() ? (quiver.isEmpty() ? new ItemStack(Quiver.ITEM.get()) : quiver) : ammo;
        // The label is the ammunition's name or, when empty, the translation key "gui.fenvilia."
        // plus the container kind's item field plus ".empty".
        return new Mode(new TextComponentValueHolder(ammo.isEmpty() ? Component.translatable("gui.fenvilia." + Quiver.kind(quiver).item + ".empty") : ammo.getHoverName()), Optional.of(new ItemIcon(ItemStackTemplate.fromNonEmptyStack(icon))), TrueCondition.INSTANCE, List.of(), List.of());
    }

    /**
     * slot is -1 while no container is worn. initialized stays false until the first client tick,
     * so the first reading never shows a popup.
     */
    private static final class DisplayState { boolean initialized; int slot; }

    @Override public Object createState() { return new DisplayState(); }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        ItemStack quiver = Quiver.worn(entity, this.kind);
        // Does nothing without a worn container, and does nothing at all on the client.
        if (quiver.isEmpty() || entity.level().isClientSide()) return;
        int selected = Quiver.cycle(quiver);
        instance.set(PalladiumDataComponents.Abilities.MODE_SWITCH_ACTIVE_KEY.get(), Integer.toString(selected));
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (entity.level().isClientSide()) {
            DisplayState state = (DisplayState) instance.getState();
            ItemStack quiver = Quiver.worn(entity, this.kind);
            int slot = quiver.isEmpty() ? -1 : Quiver.selected(quiver);
            // A popup needs an earlier reading, a changed slot and a real slot. Example: 2 then 4
            // shows one, 2 then -1 (taken off) shows none, and -1 then 3 shows one.
            if (state.initialized && state.slot != slot && slot >= 0) clientPopup.accept(instance, display(quiver));
            state.slot = slot;
            state.initialized = true;
        }
        // Always returns true. This method does no server-side work.
        return true;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.QUIVER_SELECTOR.get(); }

    public static final class Serializer extends FenviliaAbilitySerializer<QuiverSelectorAbility> {
        @Override public MapCodec<QuiverSelectorAbility> codec() { return QuiverSelectorAbility.CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, QuiverSelectorAbility> builder, HolderLookup.Provider provider) {
            builder.addOptional("ammunition", SettingType.simple("String"), "Ammunition container type: quiver or bullet belt.");
            // The description and the optional ammunition field are the only documented settings.
            builder.setDescription("Native mode switch selecting occupied slots of the worn quiver or bullet belt. Set ammunition to arrows (default) or bullets. Components are retained and empty slots skipped.");
        }
    }
}
