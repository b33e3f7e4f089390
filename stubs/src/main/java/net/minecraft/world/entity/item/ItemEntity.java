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
        if (level() == null || level().isClientSide() || isRemoved()) return;
        if (age % 2 == 0) mergeWithNeighbours();
        if (!isRemoved() && age >= lifespan) discard();
    }

    /** Hit points: an item entity is destroyed once damage takes them to zero. */
    private int health = 5;

    /** Ticks the item lasts before it despawns. */
    public int lifespan = 6000;

    /** Damage wears the item entity down; at zero health it is gone. */
    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (isRemoved() || isInvulnerable() || amount <= 0.0F) return false;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    private boolean isMergable() {
        return isAlive() && pickupDelay != Short.MAX_VALUE && age < lifespan && !item.isEmpty() && item.getCount() < item.getMaxStackSize();
    }

    /** Joins equal stacks lying within half a block: the smaller one moves into the larger. */
    private void mergeWithNeighbours() {
        if (!isMergable()) return;
        for (ItemEntity other : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5, 0.0, 0.5),
                other -> other != this && other.isMergable())) {
            if (!java.util.Objects.equals(owner, other.owner)
                    || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(item, other.item)) continue;
            if (other.item.getCount() < item.getCount()) merge(this, item, other, other.item);
            else merge(other, other.item, this, item);
            if (isRemoved()) return;
        }
    }

    /** Moves as much of {@code sourceStack} into {@code targetStack} as fits, in place; an emptied source is gone. */
    private static void merge(ItemEntity target, net.minecraft.world.item.ItemStack targetStack, ItemEntity source,
            net.minecraft.world.item.ItemStack sourceStack) {
        int moved = Math.min(targetStack.getMaxStackSize() - targetStack.getCount(), sourceStack.getCount());
        if (moved <= 0) return;
        targetStack.grow(moved);
        sourceStack.shrink(moved);
        target.pickupDelay = Math.max(target.pickupDelay, source.pickupDelay);
        target.age = Math.min(target.age, source.age);
        if (sourceStack.isEmpty()) source.discard();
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
        super(net.minecraft.world.entity.EntityType.ITEM, level);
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
