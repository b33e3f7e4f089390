// Stand-in for Minecraft's HopperBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public abstract class HopperBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    protected HopperBlock(Properties properties) {
        super(properties);
    }

}
