// Stand-in for Minecraft's ClipContext: only the members Fenvilia uses.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
