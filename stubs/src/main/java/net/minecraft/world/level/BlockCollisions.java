// Stand-in for Minecraft's BlockCollisions: only the members Fenvilia uses.
package net.minecraft.world.level;

public class BlockCollisions {
}
