// Stand-in for NeoForge's LivingKnockBackEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent {
}
