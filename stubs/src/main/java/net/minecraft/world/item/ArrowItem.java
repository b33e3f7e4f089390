// Stand-in for Minecraft's ArrowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ArrowItem extends net.minecraft.world.item.Item implements ProjectileItem {
    /** An arrow carrying one of {@code pickup}, shot by {@code shooter} from {@code weapon}. */
    public net.minecraft.world.entity.projectile.arrow.AbstractArrow createArrow(net.minecraft.world.level.Level level, ItemStack pickup, net.minecraft.world.entity.LivingEntity shooter, ItemStack weapon) {
        return new net.minecraft.world.entity.projectile.arrow.Arrow(level, shooter, pickup.copyWithCount(1), weapon);
    }

    /** Whether a shot of {@code ammo} from {@code bow} spends nothing: a plain arrow from a bow with Infinity. */
    public boolean isInfinite(ItemStack ammo, ItemStack bow, net.minecraft.world.entity.LivingEntity owner) {
        var infinity = owner.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                .getOrThrow(net.minecraft.world.item.enchantment.Enchantments.INFINITY);
        return getClass() == ArrowItem.class && net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(infinity, bow) > 0;
    }

    /** A dispensed arrow has no shooter and may be picked up. */
    @Override
    public net.minecraft.world.entity.projectile.Projectile asProjectile(net.minecraft.world.level.Level level, net.minecraft.core.Position pos,
            ItemStack stack, net.minecraft.core.Direction direction) {
        var arrow = new net.minecraft.world.entity.projectile.arrow.Arrow(level, pos.x(), pos.y(), pos.z(), stack.copyWithCount(1), null);
        arrow.pickup = net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.ALLOWED;
        return arrow;
    }

    public ArrowItem(Item.Properties properties) {
        super(properties);
    }
}
