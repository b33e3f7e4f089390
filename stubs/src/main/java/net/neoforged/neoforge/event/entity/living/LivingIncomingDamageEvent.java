// Stand-in for NeoForge's LivingIncomingDamageEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}
