// Stand-in for Minecraft's HolderLookup: only the members Fenvilia uses.
package net.minecraft.core;

public class HolderLookup {
    public static class Provider {
        /** Ops of the format that registry-aware codecs may use with these registries. */
        public <V> net.minecraft.resources.RegistryOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) {
            return new net.minecraft.resources.RegistryOps<>(ops);
        }

    }
}
