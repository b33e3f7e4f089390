// Stand-in for Minecraft's Biome: only the members Fenvilia uses.
package net.minecraft.world.level.biome;

public class Biome {
}
