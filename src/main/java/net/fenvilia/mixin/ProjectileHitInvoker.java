/*
 * Lets other code call a projectile's protected onHit with any hit result, running the
 * projectile's own hit handling without a real collision.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Projectile.class)
public interface ProjectileHitInvoker {
    @Invoker("onHit")
    void fenvilia$hit(HitResult hit);
}
