// Stand-in for NeoForge's NeoForge: only the members Fenvilia uses.
package net.neoforged.neoforge.common;

public class NeoForge {
    /** The game bus. */
    public static final net.neoforged.bus.api.IEventBus EVENT_BUS = new net.neoforged.bus.api.IEventBus();
}
