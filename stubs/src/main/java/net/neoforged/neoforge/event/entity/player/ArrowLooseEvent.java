// Stand-in for NeoForge's ArrowLooseEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A player letting go of a drawn bow; cancelling keeps the arrow. */
public class ArrowLooseEvent {
    private final Player entity;
    private final ItemStack bow;
    private final int charge;
    private boolean canceled;
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public ArrowLooseEvent(Player entity, ItemStack bow, int charge) {
        this.entity = entity;
        this.bow = bow;
        this.charge = charge;
    }

    public Player getEntity() { return entity; }
    public int getCharge() { return charge; }
}
