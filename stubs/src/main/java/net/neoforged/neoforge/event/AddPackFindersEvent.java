// Stand-in for NeoForge's AddPackFindersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent {
}
