// Stand-in for Minecraft's HolderLookup: only the members Fenvilia uses.
package net.minecraft.core;

public class HolderLookup {
    public static class Provider {
    }
}
