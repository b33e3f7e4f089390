// Stand-in for NeoForge's LivingGetProjectileEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingGetProjectileEvent {
}
