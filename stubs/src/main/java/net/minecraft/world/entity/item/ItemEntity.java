// Stand-in for Minecraft's ItemEntity: only the members Fenvilia uses.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    private int age;

    /** Ticks this item has existed. */
    public int getAge() {
        return age;
    }

    /** Ages the item by one tick. */
    @Override
    public void tick() {
        super.tick();
        age++;
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
    }
    private int pickupDelay;

    private java.util.UUID owner;

    /** The entity that threw or dropped the item, or null. */
    public net.minecraft.world.entity.Entity getOwner() {
        return owner == null || level() == null ? null : level().getEntity(owner);
    }

    /** Ten ticks before anyone may pick the item up. */
    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    /** No one may ever pick the item up. */
    public void setNeverPickUp() {
        pickupDelay = Short.MAX_VALUE;
    }

    private net.minecraft.world.item.ItemStack item;

    public ItemEntity(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.item.ItemStack item) {
        super(null, level);
        setPos(x, y, z);
        this.item = item;
    }

    public net.minecraft.world.item.ItemStack getItem() {
        return item;
    }

    public void setItem(net.minecraft.world.item.ItemStack item) {
        this.item = item;
    }
}
