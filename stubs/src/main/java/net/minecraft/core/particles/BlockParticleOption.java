// Stand-in for Minecraft's BlockParticleOption: only the members Fenvilia uses.
package net.minecraft.core.particles;

/**
 * Unlike the game's class, this stub keeps the block state but offers no getter for it.
 */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final net.minecraft.world.level.block.state.BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, net.minecraft.world.level.block.state.BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }
}
