// Stand-in for NeoForge's LivingExperienceDropEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingExperienceDropEvent {
}
