// Stand-in for Minecraft's RegistryAccess: only the members Fenvilia uses.
package net.minecraft.core;

public class RegistryAccess extends HolderLookup.Provider {
    /** Ops of the format that registry-aware codecs may use with these registries. */
    public <V> net.minecraft.resources.RegistryOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) {
        return new net.minecraft.resources.RegistryOps<>(ops);
    }
    /** The registry with this key (the stand-in keeps one set of registries). */
    public <T> Registry<T> lookupOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked")
        Registry<T> registry = (Registry<T>) Registry.forKey((net.minecraft.resources.ResourceKey) key);
        return registry;
    }
}
