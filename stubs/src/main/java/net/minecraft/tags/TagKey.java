// Stand-in for Minecraft's TagKey: only the members Fenvilia uses.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The id of a tag of the registry named by {@code registry}. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    /** Reads and writes a tag of the registry by its id. */
    public static <T> com.mojang.serialization.Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), TagKey::location);
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }
}
