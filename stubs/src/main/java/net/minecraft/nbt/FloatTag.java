// Stand-in for Minecraft's FloatTag: only the members Fenvilia uses.
package net.minecraft.nbt;

/** A float NBT value. */
public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
