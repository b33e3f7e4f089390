// Stand-in for Palladium's ModeSwitchAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.icon.Icon;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.TrueCondition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.TextComponentValueHolder;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Picks one of several named modes. Each key press cycles to the next mode whose conditions hold;
 * with {@link Confirm#RELEASE} the pick is applied when the key is released. The active mode's key
 * is kept in the instance's MODE_SWITCH_ACTIVE_KEY component.
 */
public abstract class ModeSwitchAbility extends Ability {

    private final Map<String, Mode> modes;
    private final Selection selection;
    private final Confirm confirm;
    private final boolean showOverlay;

    protected ModeSwitchAbility(Map<String, Mode> modes, Selection selection, Confirm confirm, boolean showOverlay,
                                AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.modes = new LinkedHashMap<>(modes);
        this.selection = selection;
        this.confirm = confirm;
        this.showOverlay = showOverlay;
    }

    /** The modes by key, in their configured order. */
    public Map<String, Mode> getModes() {
        return this.modes;
    }

    /** The mode with this key, or null. */
    public Mode getMode(String key) {
        return this.modes.get(key);
    }

    /** The keys of the modes whose conditions hold in the context, in their configured order. */
    public List<String> getAvailableKeys(DataContext context) {
        List<String> keys = new java.util.ArrayList<>();
        for (Map.Entry<String, Mode> entry : this.modes.entrySet())
            if (entry.getValue().conditions().test(context)) keys.add(entry.getKey());
        return keys;
    }

    /** The mode the instance has selected, or null. */
    public Mode getActiveMode(AbilityInstance<?> instance) {
        return this.modes.get(getActiveKey(instance));
    }

    /** The selected mode key of a mode-switch instance; the first mode until one is picked. */
    public static String getActiveKey(AbilityInstance<?> instance) {
        String key = instance.get(PalladiumDataComponents.Abilities.MODE_SWITCH_ACTIVE_KEY.get());
        if (key != null) return key;
        if (instance.getAbility() instanceof ModeSwitchAbility switcher && !switcher.modes.isEmpty()) return switcher.modes.keySet().iterator().next();
        return "";
    }

    /**
     * Switches the instance to the mode if it exists and its conditions hold, running the old
     * mode's deselect and the new mode's select actions; returns whether it switched.
     */
    public static boolean setMode(LivingEntity entity, AbilityInstance<?> instance, String key) {
        if (!(instance.getAbility() instanceof ModeSwitchAbility switcher)) return false;
        Mode mode = switcher.getMode(key);
        DataContext context = DataContext.forAbility(entity, instance);
        if (mode == null || !mode.conditions().test(context)) return false;
        Mode previous = switcher.getMode(getActiveKey(instance));
        if (previous != null && previous != mode) Action.runList(previous.deselectActions(), context);
        instance.set(PalladiumDataComponents.Abilities.MODE_SWITCH_ACTIVE_KEY.get(), key);
        Action.runList(mode.selectActions(), context);
        return true;
    }

    // The next key after the active one whose mode's conditions hold, or null.
    private String nextKey(LivingEntity entity, AbilityInstance<?> instance) {
        List<String> keys = List.copyOf(this.modes.keySet());
        if (keys.isEmpty()) return null;
        int start = keys.indexOf(getActiveKey(instance));
        DataContext context = DataContext.forAbility(entity, instance);
        for (int step = 1; step <= keys.size(); step++) {
            String key = keys.get(Math.floorMod(start + step, keys.size()));
            if (this.modes.get(key).conditions().test(context)) return key;
        }
        return null;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (this.confirm == Confirm.RELEASE && this.selection == Selection.CYCLE) {
            String next = nextKey(entity, instance);
            if (next != null) setMode(entity, instance, next);
        }
    }

    /** When the picked mode is applied. */
    public enum Confirm {
        RELEASE
    }

    /** How the next mode is picked. */
    public enum Selection {
        CYCLE
    }

    /**
     * One mode: its shown name and icon, the conditions for picking it, and actions run when it
     * is selected and deselected. The codec does not read or write icons.
     */
    public record Mode(TextComponentValueHolder name, Optional<Icon> icon, Condition conditions,
                       List<Action> selectActions, List<Action> deselectActions) {

        public static final Codec<Mode> CODEC = RecordCodecBuilder.create(i -> i.group(
                TextComponentValueHolder.CODEC.fieldOf("name").forGetter(Mode::name),
                Condition.CODEC.optionalFieldOf("conditions", TrueCondition.INSTANCE).forGetter(Mode::conditions),
                Action.LIST_CODEC.optionalFieldOf("on_select", List.of()).forGetter(Mode::selectActions),
                Action.LIST_CODEC.optionalFieldOf("on_deselect", List.of()).forGetter(Mode::deselectActions)
        ).apply(i, (name, conditions, select, deselect) -> new Mode(name, Optional.empty(), conditions, select, deselect)));

        /** The mode's shown title: its name. */
        public TextComponentValueHolder title() {
            return name;
        }
    }
}
