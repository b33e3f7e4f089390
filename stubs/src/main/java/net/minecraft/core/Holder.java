// Stand-in for Minecraft's Holder: only the members Fenvilia uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registry entry, or a value held directly. */
public interface Holder<T> {
    /** The entry's key; empty for a value held directly. */
    default java.util.Optional<ResourceKey<T>> unwrapKey() {
        return java.util.Optional.empty();
    }

    /** Whether this is the registry entry named by {@code key}. */
    default boolean is(ResourceKey<T> key) {
        return unwrapKey().filter(key::equals).isPresent();
    }

    /** Whether this entry is in the tag, as bound in the tag's registry. */
    default boolean is(net.minecraft.tags.TagKey<T> tag) {
        return Registry.forKey(tag.registry()).get(tag)
                .map(set -> set.stream().anyMatch(holder -> holder == this || holder.value() == this.value()))
                .orElse(false);
    }
    T value();

    /** A holder of a value that is not in a registry. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder made from a value directly. */
    record Direct<T>(T value) implements Holder<T> {
    }

    /** The registry key the holder was registered under, or null for a direct holder (NeoForge). */
    default ResourceKey<T> getKey() {
        return unwrapKey().orElse(null);
    }

    /** An entry of a registry, known by its key; its value is bound when the registry fills. */
    public static class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public java.util.Optional<ResourceKey<T>> unwrapKey() {
            return java.util.Optional.of(key);
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value: " + key);
            return value;
        }

        /** Holders of a registry entry are the same entry when they name the same key (a mod's deferred holder included). */
        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof Holder<?> holder && key.equals(holder.getKey());
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

    }
}
