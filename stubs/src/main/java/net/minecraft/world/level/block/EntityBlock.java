// Stand-in for Minecraft's EntityBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public interface EntityBlock {
    /** The block entity to keep at a newly placed block, or null for none. */
    net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state);
}
