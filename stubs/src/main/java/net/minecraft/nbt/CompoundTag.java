// Stand-in for Minecraft's CompoundTag: only the members Fenvilia uses.
package net.minecraft.nbt;

public class CompoundTag implements net.minecraft.nbt.Tag {
}
