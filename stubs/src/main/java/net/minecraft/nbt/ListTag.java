// Stand-in for Minecraft's ListTag: only the members Fenvilia uses.
package net.minecraft.nbt;

public class ListTag implements net.minecraft.nbt.Tag {
}
