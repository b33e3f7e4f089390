// Stand-in for Minecraft's ContainerInput: only the members Fenvilia uses.
package net.minecraft.world.inventory;

/** What kind of click a menu receives. */
public enum ContainerInput {
    PICKUP, SWAP, QUICK_MOVE, QUICK_CRAFT, PICKUP_ALL
}
