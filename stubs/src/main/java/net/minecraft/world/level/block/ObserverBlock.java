// Stand-in for Minecraft's ObserverBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class ObserverBlock extends net.minecraft.world.level.block.Block {
    public ObserverBlock(Properties properties) {
        super(properties);
    }

}
