// Stand-in for Minecraft's ProjectileWeaponItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends net.minecraft.world.item.Item {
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
