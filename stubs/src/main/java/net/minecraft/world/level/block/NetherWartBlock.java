// Stand-in for Minecraft's NetherWartBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class NetherWartBlock extends net.minecraft.world.level.block.Block {
    public NetherWartBlock(Properties properties) {
        super(properties);
    }

}
