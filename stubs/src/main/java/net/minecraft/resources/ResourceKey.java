// Stand-in for Minecraft's ResourceKey: only the members Fenvilia uses.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The id of an entry in the registry named by {@code registry}; keys are interned. */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> of(Identifier registry, Identifier identifier) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + identifier, ignored -> new ResourceKey<>(registry, identifier));
    }

    /** The key of {@code identifier} in the registry that {@code registry} names. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier identifier) {
        return of(registry.identifier, identifier);
    }

    /** The key naming a registry itself. */
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier identifier) {
        return of(ROOT, identifier);
    }

    /** The entry's id. */
    public Identifier identifier() {
        return identifier;
    }

    /** The id of the registry the entry belongs to. */
    public Identifier registry() {
        return registry;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
