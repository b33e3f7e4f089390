// Stand-in for Minecraft's RedStoneWireBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty POWER = net.minecraft.world.level.block.state.properties.BlockStateProperties.POWER;

    public RedStoneWireBlock(Properties properties) {
        super(properties);
    }
}
