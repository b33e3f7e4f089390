// Stand-in for Minecraft's ComparatorBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class ComparatorBlock extends net.minecraft.world.level.block.Block {
    public ComparatorBlock(Properties properties) {
        super(properties);
    }

}
