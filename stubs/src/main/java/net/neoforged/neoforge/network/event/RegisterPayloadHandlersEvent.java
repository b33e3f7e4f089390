// Stand-in for NeoForge's RegisterPayloadHandlersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
