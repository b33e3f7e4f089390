// Stand-in for Minecraft's Registry: only the members Fenvilia uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * A registry: entries by id in registration order, with their tags. Every registry is known by
 * its key through {@link #forKey}, which the built-in fields and the loader's registration share.
 */
public class Registry<T> implements Iterable<T> {
    /** Reads and writes an entry by its id. */
    public com.mojang.serialization.Codec<T> byNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> { T value = getValue(id); return value == null ? com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key + ": " + id) : com.mojang.serialization.DataResult.success(value); },
                value -> { Identifier id = getKey(value); return id == null ? com.mojang.serialization.DataResult.error(() -> "Unknown registry element in " + key + ": " + value) : com.mojang.serialization.DataResult.success(id); });
    }
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
    private Identifier defaultId;

    protected Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The one registry named by {@code key}, created empty on first use. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> forKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new Registry<>(key));
    }

    /** Makes {@code id} the entry that unknown ids and values fall back to, as the game's item and block registries do with air. */
    public Registry<T> defaulted(Identifier id) {
        defaultId = id;
        return this;
    }

    /** Every registry created so far. */
    public static List<Registry<?>> all() {
        return List.copyOf(REGISTRIES.values());
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds an entry; an id may be registered once. */
    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return stream().iterator();
    }

    /** The entry's number: its place in registration order, or -1 when absent. */
    public synchronized int getId(T value) {
        int id = 0;
        for (Holder.Reference<T> holder : byId.values()) {
            if (holder.value() == value) return id;
            id++;
        }
        return -1;
    }

    /** The entry numbered {@code id}; the default entry (or null) when there is none. */
    public synchronized T byId(int id) {
        if (id >= 0 && id < byId.size()) return List.copyOf(byId.values()).get(id).value();
        return defaultId == null ? null : getValue(defaultId);
    }

    /** Adds a holder to a tag. */
    public synchronized void tag(TagKey<T> tag, Holder<T> holder) {
        tags.computeIfAbsent(tag, ignored -> new ArrayList<>()).add(holder);
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? defaultId : holder.key().identifier();
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The entry named by {@code key}, if registered. */
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Holder<T>> contents = tags.get(tag);
        return contents == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, contents));
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entry) {
        Holder.Reference<T> holder = byId.get(entry.identifier());
        if (holder == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return holder;
    }

    public Set<Identifier> keySet() {
        return Set.copyOf(byId.keySet());
    }

    public Stream<T> stream() {
        return List.copyOf(byId.values()).stream().map(Holder.Reference::value);
    }

    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byId.values()).stream();
    }

    /** The entry's holder, or a direct holder for a value this registry lacks. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : () -> value;
    }
}
