// Stand-in for Minecraft's SectionPos: only the members Fenvilia uses.
package net.minecraft.core;

public class SectionPos {
}
