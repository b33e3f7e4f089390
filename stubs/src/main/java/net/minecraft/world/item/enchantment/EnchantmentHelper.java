// Stand-in for Minecraft's EnchantmentHelper: only the members Fenvilia uses.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
    /** The level of {@code enchantment} on {@code stack}; 0 when it has none. */
    public static int getItemEnchantmentLevel(net.minecraft.core.Holder<Enchantment> enchantment, net.minecraft.world.item.ItemStack stack) {
        ItemEnchantments enchantments = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        return enchantments == null ? 0 : enchantments.getLevel(enchantment);
    }

    /** The damage after the item's enchantments; the stand-in's enchantments change nothing. */
    public static float modifyDamage(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack weapon, net.minecraft.world.entity.Entity target, net.minecraft.world.damagesource.DamageSource source, float damage) {
        return damage;
    }

    /** The knockback after the item's enchantments; the stand-in's enchantments change nothing. */
    public static float modifyKnockback(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack weapon, net.minecraft.world.entity.Entity target, net.minecraft.world.damagesource.DamageSource source, float knockback) {
        return knockback;
    }

    /** Runs the item's post-attack enchantment effects; the stand-in's enchantments have none. */
    public static void doPostAttackEffectsWithItemSource(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity target, net.minecraft.world.damagesource.DamageSource source, net.minecraft.world.item.ItemStack weapon) {
    }

}
