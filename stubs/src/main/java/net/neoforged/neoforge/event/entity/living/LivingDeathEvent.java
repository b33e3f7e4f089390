// Stand-in for NeoForge's LivingDeathEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
