// Stand-in for Minecraft's ChunkGenerator: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

/** Generates a level's terrain from its biome source. */
public class ChunkGenerator {
    private final net.minecraft.world.level.biome.BiomeSource biomeSource;

    public ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() {
        return biomeSource;
    }
}
