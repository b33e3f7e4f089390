// Stand-in for NeoForge's EntityStruckByLightningEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityStruckByLightningEvent {
}
