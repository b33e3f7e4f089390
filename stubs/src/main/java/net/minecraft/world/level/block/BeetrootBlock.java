// Stand-in for Minecraft's BeetrootBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class BeetrootBlock extends net.minecraft.world.level.block.CropBlock {
    public BeetrootBlock(Properties properties) {
        super(properties);
    }

}
