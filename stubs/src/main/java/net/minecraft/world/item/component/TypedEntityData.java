// Stand-in for Minecraft's TypedEntityData: only the members Fenvilia uses.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** Saved entity or block entity data together with its type. */
public class TypedEntityData {
    private final Object type;
    private final CompoundTag tag;

    private TypedEntityData(Object type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    /** The data of a thing of {@code type}; the tag is copied. */
    public static <T> TypedEntityData of(T type, CompoundTag tag) {
        return new TypedEntityData(type, tag.copy());
    }
}
