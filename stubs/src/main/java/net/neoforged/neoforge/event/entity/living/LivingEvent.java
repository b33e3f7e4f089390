// Stand-in for NeoForge's LivingEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingEvent {
    public static class LivingJumpEvent {
    }
    public static class LivingVisibilityEvent {
    }
}
