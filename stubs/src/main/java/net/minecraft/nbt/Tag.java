// Stand-in for Minecraft's Tag: only the members Fenvilia uses.
package net.minecraft.nbt;

/** A value of the game's NBT data. */
public interface Tag {
    /** A deep copy. */
    Tag copy();
}
