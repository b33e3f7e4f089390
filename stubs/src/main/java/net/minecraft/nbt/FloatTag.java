// Stand-in for Minecraft's FloatTag: only the members Fenvilia uses.
package net.minecraft.nbt;

public enum FloatTag implements net.minecraft.nbt.Tag {
    ;
}
