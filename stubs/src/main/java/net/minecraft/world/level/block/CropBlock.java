// Stand-in for Minecraft's CropBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.Block {
    /**
     * How fast a crop grows: 1, plus 1 for the farmland under it and a quarter for each farmland
     * block diagonal or beside that.
     */
    protected static float getGrowthSpeed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos) {
        float speed = 1.0F;
        net.minecraft.core.BlockPos below = pos.below();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                net.minecraft.world.level.block.state.BlockState soil = level.getBlockState(below.offset(dx, 0, dz));
                // The stand-in's farmland keeps no moisture, so it counts as dry farmland.
                float gain = soil.is(Blocks.FARMLAND) ? 1.0F : 0.0F;
                // This stub never halves the speed for like crops planted around it, unlike
                // Minecraft.
                speed += dx != 0 || dz != 0 ? gain / 4.0F : gain;
            }
        }
        return speed;
    }
    public CropBlock(Properties properties) {
        super(properties);
    }

}
