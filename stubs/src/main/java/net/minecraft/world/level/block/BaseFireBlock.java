// Stand-in for Minecraft's BaseFireBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class BaseFireBlock extends net.minecraft.world.level.block.Block {
    /** The fire to place at {@code pos}. */
    public static net.minecraft.world.level.block.state.BlockState getState(net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos) {
        // Always plain fire here, unlike Minecraft, which gives soul fire over soul sand or soul
        // soil.
        return Blocks.FIRE.defaultBlockState();
    }

    public BaseFireBlock(Properties properties) {
        super(properties);
    }

}
