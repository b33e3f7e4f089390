// Stand-in for NeoForge's CalculatePlayerTurnEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class CalculatePlayerTurnEvent {
}
