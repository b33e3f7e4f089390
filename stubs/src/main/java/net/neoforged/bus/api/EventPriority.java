// Stand-in for NeoForge's EventPriority: only the members Fenvilia uses.
package net.neoforged.bus.api;

/** Listener order on a bus, first to last. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOWEST
}
