// Stand-in for NeoForge's AttackEntityEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class AttackEntityEvent {
    private final Player entity;
    private boolean canceled;

    /** A player attacking; cancelling it stops the attack. */
    public AttackEntityEvent(Player entity) {
        this.entity = entity;
    }

    public Player getEntity() { return entity; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
