// Stand-in for NeoForge's EntityLeaveLevelEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
