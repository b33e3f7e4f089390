// Stand-in for Minecraft's GlobalPos: only the members Fenvilia uses.
package net.minecraft.core;

public class GlobalPos {
}
