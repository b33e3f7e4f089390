// Stand-in for NeoForge's RegisterCapabilitiesEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent {
}
