// Stand-in for NeoForge's BlockDropsEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
