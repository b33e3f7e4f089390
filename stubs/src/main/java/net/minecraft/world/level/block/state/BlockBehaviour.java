// Stand-in for Minecraft's BlockBehaviour: only the members Fenvilia uses.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class BlockStateBase {
    }
    public static class Properties {
    }
}
