// Stand-in for NeoForge's EntityAttributeModificationEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeModificationEvent {
}
