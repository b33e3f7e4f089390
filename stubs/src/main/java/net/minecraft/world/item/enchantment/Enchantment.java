// Stand-in for Minecraft's Enchantment: only the members Fenvilia uses.
package net.minecraft.world.item.enchantment;

/** An enchantment; the stand-in gives enchantments no effects. */
public class Enchantment {
}
