// Stand-in for Minecraft's SaplingBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class SaplingBlock extends net.minecraft.world.level.block.Block {
    public SaplingBlock(Properties properties) {
        super(properties);
    }

}
