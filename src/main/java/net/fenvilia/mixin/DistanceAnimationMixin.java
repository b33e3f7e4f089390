/*
 * After vanilla updates a living entity's walk animation, a walking animation is forced in two
 * cases. One is when DistanceMotion reports the entity as running. The other is when the entity's
 * last DistanceMotion sample is at most one tick old and recorded a horizontally blocked movement.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.spacetime.DistanceMotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class DistanceAnimationMixin {

    @Inject(method = "calculateEntityAnimation", at = @At("TAIL"))
    private void fenvilia$distanceWalk(boolean vertical, CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        DistanceMotion.Sample sample = DistanceMotion.sample(entity);
        // The 1.0E-8 squared-length threshold ignores negligible blocked motion. The last argument
        // is 3 for babies and 1 otherwise.
        if (DistanceMotion.running(entity) || (sample != null && entity.tickCount - sample.tick() <= 1
                && sample.blocked().horizontalDistanceSqr() > 1.0E-8))
            entity.walkAnimation.update(1.0F, 0.4F, entity.isBaby() ? 3.0F : 1.0F);
    }
}
