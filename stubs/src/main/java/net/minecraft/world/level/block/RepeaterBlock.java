// Stand-in for Minecraft's RepeaterBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RepeaterBlock extends net.minecraft.world.level.block.Block {
    public RepeaterBlock(Properties properties) {
        super(properties);
    }

}
