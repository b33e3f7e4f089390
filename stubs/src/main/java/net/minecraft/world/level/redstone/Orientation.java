// Stand-in for Minecraft's Orientation: only the members Fenvilia uses.
package net.minecraft.world.level.redstone;

/** The direction a redstone update travels in; callers may pass null for none. */
public class Orientation {
}
