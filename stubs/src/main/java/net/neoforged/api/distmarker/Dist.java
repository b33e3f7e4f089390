// Stand-in for NeoForge's Dist: only the members Fenvilia uses.
package net.neoforged.api.distmarker;

/** The physical side a game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
