// Stand-in for NeoForge's EntityTeleportEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
}
