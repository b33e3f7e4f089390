// Stand-in for Minecraft's Potion: only the members Fenvilia uses.
package net.minecraft.world.item.alchemy;

public class Potion {
}
