// Stand-in for Minecraft's ThrowableItemProjectile: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.ThrowableProjectile {
    private net.minecraft.world.item.ItemStack item;

    /** For stand-in subclasses that are built without a type or level. */
    protected ThrowableItemProjectile() {
        super();
    }

    protected ThrowableItemProjectile(net.minecraft.world.entity.EntityType<? extends ThrowableItemProjectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The item shown when no stack was set; none unless a subclass names one. */
    protected net.minecraft.world.item.Item getDefaultItem() {
        // Null here, so getItem gives an empty stack; in Minecraft this method is abstract.
        return null;
    }

    public net.minecraft.world.item.ItemStack getItem() {
        if (item == null) return getDefaultItem() == null ? net.minecraft.world.item.ItemStack.EMPTY : new net.minecraft.world.item.ItemStack(getDefaultItem());
        return item;
    }

    public void setItem(net.minecraft.world.item.ItemStack stack) {
        this.item = stack;
    }

}
