package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.Entity;
import net.fenvilia.power.ability.movement.LockRotationAbility;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
abstract class RotationLockMixin {
    /**
     * A locked axis takes no part of the turn: restraints, stopped time, a history lock and the
     * lock abilities each hold yaw and pitch on their own.
     */
    @WrapMethod(method = "turn")
    private void fenvilia$lockedTurn(double yRot, double xRot, Operation<Void> turn) {
        Entity entity = (Entity) (Object) this;
        // Each axis is zeroed on its own. With only yaw locked, turn(5, 3) becomes turn(0, 3), so
        // pitch still moves.
        turn.call(LockRotationAbility.locksYaw(entity) ? 0.0 : yRot, LockRotationAbility.locksPitch(entity) ? 0.0 : xRot);
    }
}
