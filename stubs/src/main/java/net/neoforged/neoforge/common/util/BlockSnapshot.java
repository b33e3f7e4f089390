// Stand-in for NeoForge's BlockSnapshot: only the members Fenvilia uses.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
