// Stand-in for Minecraft's TrapDoorBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends net.minecraft.world.level.block.Block {
    public TrapDoorBlock(Properties properties) {
        super(properties);
    }

}
