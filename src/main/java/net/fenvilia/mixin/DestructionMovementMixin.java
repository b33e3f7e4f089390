/*
 * Hooks Entity.move for living entities only. The movement vector is rewritten by
 * Mark6DressingStation and then by KineticLaunch. BlockDestructionAbility and ImpactLaunchAbility
 * are also given the move vector at the start of the method, before vanilla resolves collisions.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.ability.combat.BlockDestructionAbility;
import net.fenvilia.power.ability.combat.ImpactLaunchAbility;
import net.fenvilia.power.ability.combat.KineticLaunch;
import net.fenvilia.power.exosuit.Mark6DressingStation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class DestructionMovementMixin {

    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 fenvilia$kineticMovement(Vec3 movement) {
        // Mark6DressingStation.movement runs first, and its result feeds KineticLaunch.beforeMove.
        // Non-living entities keep the vector they were given.
        return (Object) this instanceof LivingEntity living
                ? KineticLaunch.beforeMove(living, Mark6DressingStation.movement(living, movement)) : movement;
    }

    @Inject(method = "move", at = @At("HEAD"))
    private void fenvilia$beforeCollision(MoverType type, Vec3 movement, CallbackInfo ci) {
        if ((Object) this instanceof LivingEntity living) {
            // BlockDestructionAbility.beforeMove is called before ImpactLaunchAbility.beforeMove,
            // and both get the same vector.
            BlockDestructionAbility.beforeMove(living, movement);
            ImpactLaunchAbility.beforeMove(living, movement);
        }
    }
}
