// Stand-in for Minecraft's NbtOps: only the members Fenvilia uses.
package net.minecraft.nbt;

public class NbtOps {
}
