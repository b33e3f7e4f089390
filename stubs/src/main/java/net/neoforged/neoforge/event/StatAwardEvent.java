// Stand-in for NeoForge's StatAwardEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

public class StatAwardEvent {
    private final Player entity;
    private final Stat<?> stat;
    private final int value;
    private boolean canceled;

    /** A statistic about to be awarded to a player by {@code value}. */
    public StatAwardEvent(Player entity, Stat<?> stat, int value) {
        this.entity = entity;
        this.stat = stat;
        this.value = value;
    }

    public Player getEntity() { return entity; }
    public Stat<?> getStat() { return stat; }
    public int getValue() { return value; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
