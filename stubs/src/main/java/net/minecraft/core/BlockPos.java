// Stand-in for Minecraft's BlockPos: only the members Fenvilia uses.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
