// Stand-in for NeoForge's ArrowLooseEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

public class ArrowLooseEvent {
}
