// Stand-in for Minecraft's Pack: only the members Fenvilia uses.
package net.minecraft.server.packs.repository;

public class Pack {
    /** Where a pack goes in the load order: on top (highest priority) or at the bottom. */
    public enum Position {
        TOP, BOTTOM
    }
}
