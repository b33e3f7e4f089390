// Stand-in for NeoForge's SubmitCustomGeometryEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class SubmitCustomGeometryEvent {
}
