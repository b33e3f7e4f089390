// Stand-in for NeoForge's ProjectileImpactEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

/** A projectile about to hit something; cancelling lets it pass. */
public class ProjectileImpactEvent {
    public Projectile getProjectile() { return projectile; }

    private final Projectile projectile;
    private final HitResult rayTraceResult;
    private boolean canceled;
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public ProjectileImpactEvent(Projectile projectile, HitResult rayTraceResult) {
        this.projectile = projectile;
        this.rayTraceResult = rayTraceResult;
    }

    public Projectile getEntity() { return projectile; }
    public HitResult getRayTraceResult() { return rayTraceResult; }
}
