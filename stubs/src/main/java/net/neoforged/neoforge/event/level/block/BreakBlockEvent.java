// Stand-in for NeoForge's BreakBlockEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent {
}
