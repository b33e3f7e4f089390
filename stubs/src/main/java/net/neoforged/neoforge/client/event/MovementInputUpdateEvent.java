// Stand-in for NeoForge's MovementInputUpdateEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent {
}
