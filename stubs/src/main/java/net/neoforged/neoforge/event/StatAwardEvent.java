// Stand-in for NeoForge's StatAwardEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class StatAwardEvent {
}
