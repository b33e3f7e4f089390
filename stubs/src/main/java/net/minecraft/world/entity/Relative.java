// Stand-in for Minecraft's Relative: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Relative {
}
