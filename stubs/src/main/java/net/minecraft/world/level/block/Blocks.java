// Stand-in for Minecraft's Blocks: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class Blocks {
}
