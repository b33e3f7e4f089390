// Stand-in for NeoForge's OnDatapackSyncEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent {
}
