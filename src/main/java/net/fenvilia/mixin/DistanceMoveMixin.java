/*
 * Every entity movement goes through DistanceMotion. The vector is constrained before Entity.move
 * runs, and DistanceMotion.moved is called after move returns.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.spacetime.DistanceMotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class DistanceMoveMixin {

    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 fenvilia$distance(Vec3 movement) {
        return DistanceMotion.constrain((Entity) (Object) this, movement);
    }

    /**
     * RETURN targets every return in move, so moved is also called when move exits early.
     */
    @Inject(method = "move", at = @At("RETURN"))
    private void fenvilia$distanceEnd(CallbackInfo ci) {
        DistanceMotion.moved((Entity) (Object) this);
    }
}
