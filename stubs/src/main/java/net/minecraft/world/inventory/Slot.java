// Stand-in for Minecraft's Slot: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public class Slot {
}
