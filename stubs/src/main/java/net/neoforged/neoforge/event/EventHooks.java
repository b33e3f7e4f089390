// Stand-in for NeoForge's EventHooks: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class EventHooks {
}
