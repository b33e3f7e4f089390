// Stand-in for NeoForge's IEventBus: only the members Fenvilia uses.
package net.neoforged.bus.api;

public class IEventBus {
}
