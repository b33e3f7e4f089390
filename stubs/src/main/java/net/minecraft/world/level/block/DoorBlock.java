// Stand-in for Minecraft's DoorBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF = net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * Unlike the game's doors, states here lack HALF.
     */
    public DoorBlock(Properties properties) {
        super(properties);
    }

}
