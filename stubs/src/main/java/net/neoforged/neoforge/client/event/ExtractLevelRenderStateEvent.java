// Stand-in for NeoForge's ExtractLevelRenderStateEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class ExtractLevelRenderStateEvent {
}
