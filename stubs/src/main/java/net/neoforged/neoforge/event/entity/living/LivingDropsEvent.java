// Stand-in for NeoForge's LivingDropsEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent {
}
