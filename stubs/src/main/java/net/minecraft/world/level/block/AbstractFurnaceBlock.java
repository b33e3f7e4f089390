// Stand-in for Minecraft's AbstractFurnaceBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    /** Whether the furnace is burning fuel. */
    public static final net.minecraft.world.level.block.state.properties.Property<Boolean> LIT =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    protected AbstractFurnaceBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Declares only LIT, unlike Minecraft, where furnaces also have a FACING property.
        builder.add(LIT);
    }

}
