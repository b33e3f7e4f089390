// Stand-in for NeoForge's PlayerXpEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent {
    public static class PickupXp {
    }
}
