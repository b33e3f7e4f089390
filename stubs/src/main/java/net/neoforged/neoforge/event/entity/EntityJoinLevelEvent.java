// Stand-in for NeoForge's EntityJoinLevelEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
