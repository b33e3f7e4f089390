// Stand-in for Minecraft's PackSource: only the members Fenvilia uses.
package net.minecraft.server.packs.repository;

public class PackSource {
    /** A pack that ships with the game or a mod. */
    public static final PackSource DEFAULT = new PackSource();
}
