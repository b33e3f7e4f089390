// Stand-in for NeoForge's AttackEntityEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
