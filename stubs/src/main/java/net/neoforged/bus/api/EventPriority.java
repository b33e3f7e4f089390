// Stand-in for NeoForge's EventPriority: only the members Fenvilia uses.
package net.neoforged.bus.api;

public class EventPriority {
}
