// Stand-in for Minecraft's LiquidBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
    /** The fluid level: 0 for a source, 1 to 15 for flowing fluid. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("level", 0, 15);

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LEVEL);
    }

    public LiquidBlock(Properties properties) {
        super(properties);
    }

}
