// Stand-in for Minecraft's FurnaceBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

/** A furnace, blast furnace or smoker: cooks items with fuel. */
public class FurnaceBlock extends AbstractFurnaceBlock {
    public static final com.mojang.serialization.MapCodec<FurnaceBlock> CODEC = simpleCodec(FurnaceBlock::new);

    public FurnaceBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected com.mojang.serialization.MapCodec<FurnaceBlock> codec() {
        return CODEC;
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Blast furnaces and smokers also get this, unlike Minecraft.
        return new net.minecraft.world.level.block.entity.FurnaceBlockEntity(pos, state);
    }
}
