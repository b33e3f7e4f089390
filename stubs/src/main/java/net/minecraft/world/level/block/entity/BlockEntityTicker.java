// Stand-in for Minecraft's BlockEntityTicker: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

/** One tick of a block entity's work. */
@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {
    void tick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, T blockEntity);
}
