// Stand-in for Minecraft's ProjectileWeaponItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends net.minecraft.world.item.Item {
    /**
     * Takes one item of ammunition for a shot: split off the stack, or a free copy when the shot
     * costs nothing (an infinite weapon, or a creative player).
     */
    protected static ItemStack useAmmo(ItemStack weapon, ItemStack ammo, net.minecraft.world.entity.LivingEntity shooter, boolean infinite) {
        // This stub ignores the weapon; in Minecraft the weapon's enchantments can change how much
        // ammunition a shot takes.
        if (ammo.isEmpty()) return ItemStack.EMPTY;
        boolean free = infinite || shooter instanceof net.minecraft.world.entity.player.Player player && player.isCreative();
        return free ? ammo.copyWithCount(1) : ammo.split(1);
    }
    /** Takes the ammunition for one shot: none is spent when the arrow is infinite for this weapon. */
    protected static java.util.List<ItemStack> draw(ItemStack weapon, ItemStack ammo, net.minecraft.world.entity.LivingEntity shooter) {
        if (ammo.isEmpty()) return java.util.List.of();
        boolean infinite = ammo.getItem() instanceof ArrowItem arrow && arrow.isInfinite(ammo, weapon, shooter);
        ItemStack shot = useAmmo(weapon, ammo, shooter, infinite);
        return shot.isEmpty() ? java.util.List.of() : java.util.List.of(shot);
    }

    /** The ammunition the weapon fires: arrows unless a subclass says otherwise. */
    public java.util.function.Predicate<ItemStack> getAllSupportedProjectiles() {
        return stack -> stack.is(net.minecraft.tags.ItemTags.ARROWS);
    }

    /** The ammunition this weapon stack fires. */
    public java.util.function.Predicate<ItemStack> getAllSupportedProjectiles(ItemStack weapon) {
        return getAllSupportedProjectiles();
    }

    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
