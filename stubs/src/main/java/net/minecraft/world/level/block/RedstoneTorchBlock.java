// Stand-in for Minecraft's RedstoneTorchBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RedstoneTorchBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.Property<Boolean> LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    public RedstoneTorchBlock(Properties properties) {
        super(properties);
    }

}
