// Stand-in for NeoForge's ProjectileImpactEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent {
}
