// Stand-in for Minecraft's FenceGateBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
    public FenceGateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(FenceGateBlock::new);
    }

}
