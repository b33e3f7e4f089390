// Stand-in for Minecraft's Projectile: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile;

public class Projectile extends net.minecraft.world.entity.Entity {
    /** For stand-in subclasses that are built without a type or level. */
    protected Projectile() {
        super();
    }

    protected Projectile(net.minecraft.world.entity.EntityType<? extends Projectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The entity to credit for this projectile's effects: the owner, or the projectile itself. */
    public net.minecraft.world.entity.Entity getEffectSource() {
        return getOwner() != null ? getOwner() : this;
    }

    private boolean leftOwner;

    /**
     * A projectile can hit any other entity that can be hit by projectiles; its shooter only once
     * it has been clear of the shooter's box.
     */
    protected boolean canHitEntity(net.minecraft.world.entity.Entity target) {
        // Unlike Minecraft, only the shooter itself is held off until it is left; entities riding
        // with it can be hit at once.
        if (!leftOwner && getOwner() != null && !getOwner().getBoundingBox().inflate(1.0).intersects(getBoundingBox())) leftOwner = true;
        return target.canBeHitByProjectile() && target != this && (leftOwner || target != getOwner());
    }

    /** Sends a hit to onHitEntity or onHitBlock. */
    protected void onHit(net.minecraft.world.phys.HitResult hit) {
        if (hit instanceof net.minecraft.world.phys.EntityHitResult entityHit) onHitEntity(entityHit);
        else if (hit instanceof net.minecraft.world.phys.BlockHitResult blockHit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) onHitBlock(blockHit);
    }

    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult hit) {
    }

    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
    }

    protected net.minecraft.world.entity.EntityReference<net.minecraft.world.entity.Entity> owner;

    /** The entity that fired this projectile, or null. */
    public net.minecraft.world.entity.Entity getOwner() {
        return this.owner == null ? null : this.owner.getEntity(this.level(), net.minecraft.world.entity.Entity.class);
    }

    public void setOwner(net.minecraft.world.entity.Entity owner) {
        this.owner = owner == null ? null : net.minecraft.world.entity.EntityReference.of(owner);
    }

    /**
     * Sets the motion to the direction (x, y, z) at {@code velocity} blocks a tick, spread by
     * {@code inaccuracy}, and turns the projectile to face it.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        net.minecraft.world.phys.Vec3 direction = new net.minecraft.world.phys.Vec3(x, y, z).normalize();
        double spread = 0.0172275D * inaccuracy;
        direction = direction.add((this.getRandom().nextDouble() - this.getRandom().nextDouble()) * spread,
                (this.getRandom().nextDouble() - this.getRandom().nextDouble()) * spread,
                (this.getRandom().nextDouble() - this.getRandom().nextDouble()) * spread).scale(velocity);
        this.setDeltaMovement(direction);
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // Unlike Minecraft, the previous-tick rotation is not set to match the new one.
        this.setYRot((float) (Math.atan2(direction.x, direction.z) * (180.0D / Math.PI)));
        this.setXRot((float) (Math.atan2(direction.y, horizontal) * (180.0D / Math.PI)));
    }
}
