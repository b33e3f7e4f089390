// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RegisterPictureInPictureRenderersEvent {
}
