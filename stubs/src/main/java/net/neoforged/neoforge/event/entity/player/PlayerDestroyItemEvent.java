// Stand-in for NeoForge's PlayerDestroyItemEvent (a player's item broke from use): only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A player's item broke while being used. */
public class PlayerDestroyItemEvent {
    private final Player entity;
    private final ItemStack original;
    private final InteractionHand hand;

    /**
     * Nothing here is readable back, unlike NeoForge.
     */
    public PlayerDestroyItemEvent(Player entity, ItemStack original, InteractionHand hand) {
        this.entity = entity;
        this.original = original;
        this.hand = hand;
    }
}
