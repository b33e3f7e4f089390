// Stand-in for Minecraft's RedstoneLampBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RedstoneLampBlock extends net.minecraft.world.level.block.Block {
    public RedstoneLampBlock(Properties properties) {
        super(properties);
    }

}
