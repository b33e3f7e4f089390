// Stand-in for NeoForge's LivingFallEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingFallEvent {
}
