// Stand-in for Minecraft's Enchantments: only the members Fenvilia uses.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
