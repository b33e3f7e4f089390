// Stand-in for Minecraft's RandomState: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen;

/** The seeded noises of a level's generation. */
public final class RandomState {
    private final net.minecraft.world.level.biome.Climate.Sampler sampler = new net.minecraft.world.level.biome.Climate.Sampler();

    public net.minecraft.world.level.biome.Climate.Sampler sampler() {
        return sampler;
    }
}
