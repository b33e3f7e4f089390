// Stand-in for Minecraft's DataLayer: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

public class DataLayer {
}
