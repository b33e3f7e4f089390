// Stand-in for NeoForge's ItemTooltipEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent {
}
