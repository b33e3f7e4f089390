// Stand-in for NeoForge's NeoForge: only the members Fenvilia uses.
package net.neoforged.neoforge.common;

public class NeoForge {
}
