// Stand-in for NeoForge's LivingDamageEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
