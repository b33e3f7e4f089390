// Stand-in for NeoForge's BlockCapability: only the members Fenvilia uses.
package net.neoforged.neoforge.capabilities;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A capability blocks may provide, with the providers registered for each block. */
public final class BlockCapability<T, C> {
    private final Identifier name;
    final Map<Block, IBlockCapabilityProvider<T, C>> providers = new IdentityHashMap<>();

    BlockCapability(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    /** The capability the block at {@code pos} provides, or null. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        IBlockCapabilityProvider<T, C> provider = providers.get(state.getBlock());
        return provider == null ? null : provider.getCapability(level, pos, state, blockEntity, context);
    }
}
