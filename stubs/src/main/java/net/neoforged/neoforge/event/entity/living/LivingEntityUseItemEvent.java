// Stand-in for NeoForge's LivingEntityUseItemEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Finish {
    }
    public static class Start {
    }
    public static class Stop {
    }
    public static class Tick {
    }
}
