// Stand-in for NeoForge's Dist: only the members Fenvilia uses.
package net.neoforged.api.distmarker;

public class Dist {
}
