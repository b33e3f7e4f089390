// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.renderstate;

public class RegisterRenderStateModifiersEvent {
}
