// Stand-in for Minecraft's CropBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.Block {
    public CropBlock(Properties properties) {
        super(properties);
    }

}
