// Stand-in for Minecraft's Heightmap: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
