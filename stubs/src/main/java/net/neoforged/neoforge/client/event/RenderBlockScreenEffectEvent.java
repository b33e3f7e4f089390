// Stand-in for NeoForge's RenderBlockScreenEffectEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RenderBlockScreenEffectEvent {
}
