// Stand-in for Minecraft's BiomeSource: only the members Fenvilia uses.
package net.minecraft.world.level.biome;

/** Which biome lies where. This stand-in gives one biome everywhere: the first it can produce. */
public class BiomeSource {
    private final java.util.List<net.minecraft.core.Holder<Biome>> biomes;

    public BiomeSource(java.util.List<net.minecraft.core.Holder<Biome>> biomes) {
        this.biomes = java.util.List.copyOf(biomes);
    }

    /** Every biome this source can produce. */
    public java.util.Set<net.minecraft.core.Holder<Biome>> possibleBiomes() {
        return new java.util.LinkedHashSet<>(biomes);
    }

    /** The biome at quart coordinates (block coordinates divided by 4), or null when it has none. */
    public net.minecraft.core.Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biomes.isEmpty() ? null : biomes.getFirst();
    }
}
