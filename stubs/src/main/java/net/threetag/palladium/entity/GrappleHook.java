// Stand-in for Palladium's GrappleHook: only the members Fenvilia uses.
package net.threetag.palladium.entity;

/**
 * A hook shot from its owner along a direction; once it hits a block or an entity it pulls the
 * owner toward that point each tick, until it is ended or the owner is farther than the range.
 */
public class GrappleHook extends net.minecraft.world.entity.projectile.Projectile {
    private final double range;
    private final double pullStrength;
    private final boolean pullOwner;
    private final boolean endOnArrival;
    private final net.minecraft.resources.Identifier cableTexture;
    private final net.minecraft.resources.Identifier hookModel;
    private net.minecraft.world.phys.Vec3 anchor;
    private net.minecraft.world.entity.Entity anchorEntity;

    /** The stand-in keeps no grapple hook entity type, so the hook's type is empty. */
    public GrappleHook(net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.phys.Vec3 direction, double range, double speed,
                       double pullStrength, boolean pullOwner, boolean endOnArrival, net.minecraft.resources.Identifier cableTexture,
                       net.minecraft.resources.Identifier hookModel) {
        super(null, owner.level());
        this.range = range;
        this.pullStrength = pullStrength;
        this.pullOwner = pullOwner;
        this.endOnArrival = endOnArrival;
        this.cableTexture = cableTexture;
        this.hookModel = hookModel;
        setOwner(owner);
        setPos(owner.getEyePosition());
        setDeltaMovement(direction.normalize().scale(speed));
    }

    /** Hooks onto the hit entity or block. */
    @Override
    protected void onHit(net.minecraft.world.phys.HitResult hit) {
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return;
        anchor = hit.getLocation();
        anchorEntity = hit instanceof net.minecraft.world.phys.EntityHitResult entityHit ? entityHit.getEntity() : null;
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        super.onHit(hit);
    }

    public void endGrapple() {
        anchor = null;
        anchorEntity = null;
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        net.minecraft.world.entity.Entity owner = getOwner();
        if (owner == null || !owner.isAlive()) {
            endGrapple();
            return;
        }
        if (anchor == null) {
            setPos(position().add(getDeltaMovement()));
            if (position().distanceTo(owner.getEyePosition()) > range) endGrapple();
            return;
        }
        if (anchorEntity != null) anchor = anchorEntity.isAlive() ? anchorEntity.position() : null;
        if (anchor == null || owner.position().distanceTo(anchor) > range) {
            endGrapple();
            return;
        }
        setPos(anchor);
        net.minecraft.world.phys.Vec3 toAnchor = anchor.subtract(owner.position());
        if (endOnArrival && toAnchor.lengthSqr() < 1.0) {
            endGrapple();
        } else if (pullOwner) {
            owner.setDeltaMovement(owner.getDeltaMovement().add(toAnchor.normalize().scale(pullStrength * 0.1)));
        }
    }
}
