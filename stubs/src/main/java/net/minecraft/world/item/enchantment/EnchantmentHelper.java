// Stand-in for Minecraft's EnchantmentHelper: only the members Fenvilia uses.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
