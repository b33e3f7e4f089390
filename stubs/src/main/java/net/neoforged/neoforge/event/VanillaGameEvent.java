// Stand-in for NeoForge's VanillaGameEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class VanillaGameEvent {
}
