// Stand-in for Minecraft's PistonBaseBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock extends net.minecraft.world.level.block.Block {
    /**
     * Unlike Minecraft's, this constructor takes no sticky flag.
     */
    public PistonBaseBlock(Properties properties) {
        super(properties);
    }

}
