// Stand-in for Minecraft's ThrowableProjectile: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile;

public class ThrowableProjectile extends net.minecraft.world.entity.projectile.Projectile {
    /** For stand-in subclasses that are built without a type or level. */
    protected ThrowableProjectile() {
        super();
    }

    protected ThrowableProjectile(net.minecraft.world.entity.EntityType<? extends ThrowableProjectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** Gravity pulls a thrown projectile down by 0.03 a tick unless a subclass says otherwise. */
    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    /**
     * Flies one tick: the first block or entity on this tick's move is hit, unless a listener of
     * NeoForge's ProjectileImpactEvent cancels the impact. A projectile that hits is moved to the
     * hit and onHit decides what follows; one that hits nothing moves on. Unless removed, it then
     * slows by 1% and falls by its gravity.
     */
    @Override
    public void tick() {
        super.tick();
        net.minecraft.world.phys.Vec3 from = position();
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        net.minecraft.world.phys.Vec3 to = from.add(motion);
        net.minecraft.world.phys.HitResult hit = level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) to = hit.getLocation();
        net.minecraft.world.phys.EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this, from, to,
                getBoundingBox().expandTowards(motion).inflate(1.0), this::canHitEntity, from.distanceToSqr(to));
        if (entityHit != null) hit = entityHit;
        boolean hits = hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                && !net.neoforged.neoforge.event.EventHooks.onProjectileImpact(this, hit);
        if (hits) {
            setPos(hit.getLocation());
            onHit(hit);
        }
        if (isRemoved()) return;
        if (!hits) setPos(position().add(motion));
        // Unlike Minecraft, water slows nothing more; Minecraft keeps only 0.8 of the speed in
        // water.
        setDeltaMovement(getDeltaMovement().scale(0.99F).add(0.0, -getGravity(), 0.0));
    }

}
