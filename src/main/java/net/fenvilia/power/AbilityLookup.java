/*
 * Answers read-only ability queries by caching one Snapshot per PowerInstance. The first query for
 * a power copies its id-to-ability pairs into weak references. Per-class and per-serializer
 * subsets are built the first time each is requested and then reused. Entity-level queries walk
 * every power in the entity's power handler and read each power's snapshot. Nothing cached keeps
 * an ability alive, so every read skips references that have already been cleared.
 */
package net.fenvilia.power;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;

/**
 * Read-only ability lookup cache.
 */
public final class AbilityLookup {
    /**
     * Keys are held weakly, so a power's snapshot drops out once nothing else references that
     * PowerInstance; all access goes through the synchronized snapshot method.
     */
    private static final Map<PowerInstance, Snapshot> CACHE = new WeakHashMap<>();

    private AbilityLookup() {
    }

    private static final class Snapshot {
        /**
         * Insertion-ordered copy of the power's abilities, taken when the snapshot is constructed;
         * forEach and values iterate in this order.
         */
        final Map<String, WeakReference<AbilityInstance<?>>> entries = new LinkedHashMap<>();
        /**
         * Per-class subsets, computed once for each requested class and afterwards returned as the
         * same unmodifiable list.
         */
        final Map<Class<?>, List<WeakReference<AbilityInstance<?>>>> types = new HashMap<>();
        final Map<AbilitySerializer<?>, List<WeakReference<AbilityInstance<?>>>> serializers = new HashMap<>();

        Snapshot(PowerInstance power) {
            power.getAbilities().forEach((id, ability) -> this.entries.put(id, new WeakReference<>(ability)));
        }

        synchronized List<WeakReference<AbilityInstance<?>>> ofType(Class<?> type) {
            // Tests the Ability behind each instance with isInstance, so asking for a superclass
            // also returns its subclasses; references already cleared when the list is built are
            // left out for good.
            return this.types.computeIfAbsent(type, key -> this.entries.values().stream()
                    .filter(reference -> { AbilityInstance<?> ability = reference.get(); return ability != null && key.isInstance(ability.getAbility()); })
                    .toList());
        }

        synchronized List<WeakReference<AbilityInstance<?>>> ofSerializer(AbilitySerializer<?> serializer) {
            // Serializers are compared by identity, not by equals.
            return this.serializers.computeIfAbsent(serializer, key -> this.entries.values().stream()
                    .filter(reference -> { AbilityInstance<?> ability = reference.get(); return ability != null && ability.getAbility().getSerializer() == key; })
                    .toList());
        }
    }

    private static synchronized Snapshot snapshot(PowerInstance power) {
        return CACHE.computeIfAbsent(power, Snapshot::new);
    }

    public static AbilityInstance<?> get(PowerInstance power, String id) {
        // Gives null both for an unknown id and for an ability whose reference has been cleared.
        WeakReference<AbilityInstance<?>> reference = snapshot(power).entries.get(id);
        return reference == null ? null : reference.get();
    }

    public static AbilityInstance<?> resolve(AbilityReference reference, DataContext context) {
        LivingEntity entity = context.getLivingEntity();
        // Without a living entity there is no power handler to search, so the lookup ends with
        // null.
        if (entity == null) return null;
        PowerInstance power = context.getPowerInstance();
        // A reference that names a power replaces the context's power with that power from the
        // entity's handler, even when the context carries a different one; a reference without a
        // powerId reads the context power.
        if (reference.powerId() != null) {
            EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
            power = handler == null ? null : handler.getPowerInstance(reference.powerId());
        }
        return power == null ? null : get(power, reference.abilityKey());
    }

    public static <T extends Ability> List<AbilityInstance<T>> enabledInstances(LivingEntity entity, AbilitySerializer<T> serializer) {
        ArrayList<AbilityInstance<T>> result = new ArrayList<>();
        EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
        if (handler == null) return result;
        for (PowerInstance power : handler.getPowers()) for (WeakReference<AbilityInstance<?>> reference : snapshot(power).ofSerializer(serializer)) {
            AbilityInstance<?> instance = reference.get();
            // Disabled instances are skipped, so the result holds only enabled abilities made by
            // this serializer, across all of the entity's powers.
            if (instance != null && instance.isEnabled()) result.add(cast(instance));
        }
        return result;
    }

    public static int size(PowerInstance power) {
        // Counts cleared references too, so this can exceed the number of instances that values or
        // forEach yields.
        return snapshot(power).entries.size();
    }

    public static List<AbilityInstance<?>> values(PowerInstance power) {
        ArrayList<AbilityInstance<?>> result = new ArrayList<>();
        forEach(power, result::add);
        return result;
    }

    public static void forEach(PowerInstance power, Consumer<AbilityInstance<?>> action) {
        for (WeakReference<AbilityInstance<?>> reference : snapshot(power).entries.values()) {
            AbilityInstance<?> ability = reference.get();
            if (ability != null) action.accept(ability);
        }
    }

    /**
     * Unchecked cast; the element type is only as right as the class or serializer filter that
     * selected the instance.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Ability> AbilityInstance<T> cast(AbilityInstance<?> instance) {
        return (AbilityInstance<T>) instance;
    }

    public static <T extends Ability> boolean anyMatch(LivingEntity entity, Class<T> type, Predicate<AbilityInstance<T>> predicate) {
        EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
        if (handler == null) return false;
        for (PowerInstance power : handler.getPowers()) for (WeakReference<AbilityInstance<?>> reference : snapshot(power).ofType(type)) {
            AbilityInstance<?> instance = reference.get();
            // Returns at the first instance that passes the predicate, so later powers are not
            // read.
            if (instance != null && predicate.test(cast(instance))) return true;
        }
        return false;
    }

    public static <T extends Ability> List<AbilityInstance<T>> instances(LivingEntity entity, Class<T> type) {
        ArrayList<AbilityInstance<T>> result = new ArrayList<>();
        EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
        if (handler == null) return result;
        for (PowerInstance power : handler.getPowers()) for (WeakReference<AbilityInstance<?>> reference : snapshot(power).ofType(type)) {
            AbilityInstance<?> instance = reference.get();
            if (instance != null) result.add(cast(instance));
        }
        return result;
    }
}
