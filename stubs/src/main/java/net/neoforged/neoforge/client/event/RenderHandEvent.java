// Stand-in for NeoForge's RenderHandEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
