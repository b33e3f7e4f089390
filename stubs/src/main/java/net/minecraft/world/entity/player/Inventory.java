// Stand-in for Minecraft's Inventory: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

public class Inventory {
}
