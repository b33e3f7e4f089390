// Stand-in for NeoForge's RenderBlockScreenEffectEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;

/** Posted before a block overlay (fire, water, suffocation) covers the screen; cancelling hides it. */
public class RenderBlockScreenEffectEvent {
    private final Player player;
    private boolean canceled;

    public RenderBlockScreenEffectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
