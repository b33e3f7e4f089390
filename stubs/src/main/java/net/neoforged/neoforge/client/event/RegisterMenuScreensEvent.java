// Stand-in for NeoForge's RegisterMenuScreensEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
