// Stand-in for Minecraft's ComparatorBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class ComparatorBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private int output;

    /** The signal strength the comparator puts out. */
    public int getOutputSignal() {
        // Always 0; nothing sets it.
        return output;
    }

    public ComparatorBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(null, pos, state);
    }
}
