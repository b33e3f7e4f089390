/*
 * Replaces the first float local stored in LivingEntity.travelInAir with GroundFrictionAbility's
 * value while the entity is on the ground. In the air the original value passes through unchanged.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.ability.movement.GroundFrictionAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class GroundFrictionMixin {
    @ModifyVariable(method = "travelInAir", at = @At("STORE"), ordinal = 0)
    private float fenvilia$groundFriction(float original) {
        LivingEntity user = (LivingEntity) (Object) this;
        return user.onGround() ? GroundFrictionAbility.friction(user, original) : original;
    }
}
