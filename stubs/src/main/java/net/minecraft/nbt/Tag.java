// Stand-in for Minecraft's Tag: only the members Fenvilia uses.
package net.minecraft.nbt;

public interface Tag {
}
