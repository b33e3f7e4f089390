// Stand-in for NeoForge's EntityAttributeCreationEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
