// Stand-in for Minecraft's SynchedEntityData: only the members Fenvilia uses.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private final net.minecraft.world.entity.Entity owner;
    private final java.util.Map<EntityDataAccessor<?>, Object> values;

    private final java.util.Map<EntityDataAccessor<?>, Object> defaults;
    private final java.util.Set<EntityDataAccessor<?>> dirty = new java.util.LinkedHashSet<>();

    private SynchedEntityData(net.minecraft.world.entity.Entity owner, java.util.Map<EntityDataAccessor<?>, Object> values) {
        this.owner = owner;
        this.values = values;
        this.defaults = new java.util.HashMap<>(values);
        this.itemsById = values.entrySet().stream().map(entry -> newItem(entry.getKey(), entry.getValue())).toArray(DataItem<?>[]::new);
    }

    /** The defined values, in the order they were defined. */
    private final DataItem<?>[] itemsById;

    @SuppressWarnings("unchecked")
    private static <T> DataItem<T> newItem(EntityDataAccessor<T> accessor, Object value) {
        return new DataItem<>(accessor, (T) value);
    }

    /** The values that differ from their defaults, or null when none do. */
    public java.util.List<DataValue<?>> getNonDefaultValues() {
        java.util.List<DataValue<?>> list = new java.util.ArrayList<>();
        for (var entry : values.entrySet()) {
            if (!java.util.Objects.equals(entry.getValue(), defaults.get(entry.getKey()))) list.add(DataValue.of(entry.getKey(), entry.getValue()));
        }
        return list.isEmpty() ? null : list;
    }

    /** The values changed since the last call, or null when none did; they count as sent afterwards. */
    public java.util.List<DataValue<?>> packDirty() {
        if (dirty.isEmpty()) return null;
        java.util.List<DataValue<?>> list = new java.util.ArrayList<>();
        for (EntityDataAccessor<?> accessor : dirty) list.add(DataValue.of(accessor, values.get(accessor)));
        dirty.clear();
        return list;
    }

    /** A new key for a value an entity class keeps in its synced data. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // Ignores owner and counts across all classes; Minecraft numbers ids per entity class,
        // after those of its superclasses.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Undefined entity data " + accessor.id());
        return (T) values.get(accessor);
    }

    /** Stores a value; the owner hears of a change through onSyncedDataUpdated. */
    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Undefined entity data " + accessor.id());
        Object old = values.put(accessor, value);
        for (DataItem<?> item : itemsById) {
            if (item.accessor == accessor) ((DataItem<T>) item).value = value;
        }
        if (!java.util.Objects.equals(old, value)) dirty.add(accessor);
        if (!java.util.Objects.equals(old, value) && owner != null) owner.onSyncedDataUpdated(accessor);
    }

    /** Takes values received from the server, by id; values of ids this entity lacks are ignored. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(java.util.List<DataValue<?>> received) {
        for (DataValue<?> value : received) {
            for (EntityDataAccessor<?> accessor : values.keySet()) {
                if (accessor.id() == value.id()) {
                    set((EntityDataAccessor) accessor, value.value());
                    break;
                }
            }
        }
    }

    public static class Builder {
        private final net.minecraft.world.entity.Entity owner;
        private final java.util.Map<EntityDataAccessor<?>, Object> values = new java.util.LinkedHashMap<>();

        public Builder(net.minecraft.world.entity.Entity owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
    /** One defined value of an entity: its key and current value. */
    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        /** The value as sent to clients. */
        public DataValue<T> value() {
            return DataValue.of(accessor, value);
        }
    }
    /** One synced value as sent to clients. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        static <T> DataValue<T> of(EntityDataAccessor<T> accessor, Object value) {
            @SuppressWarnings("unchecked")
            T typed = (T) value;
            return new DataValue<>(accessor.id(), accessor.serializer(), typed);
        }
    }
}
