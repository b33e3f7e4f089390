// Stand-in for NeoForge's CommonHooks: only the members Fenvilia uses.
package net.neoforged.neoforge.common;

public class CommonHooks {
    private static final ThreadLocal<net.minecraft.world.entity.player.Player> CRAFTING_PLAYER = new ThreadLocal<>();

    /** Sets (or clears, with null) the player crafting on this thread, for recipes that ask. */
    public static void setCraftingPlayer(net.minecraft.world.entity.player.Player player) {
        CRAFTING_PLAYER.set(player);
    }
}
