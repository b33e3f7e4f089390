// Stand-in for NeoForge's LivingChangeTargetEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent {
}
