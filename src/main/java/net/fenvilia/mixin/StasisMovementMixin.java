/*
 * Rewrites the movement vector any entity passes to move, before move does anything with it. The
 * checks run in order of strength: no motion at all, then falling only, then vertical motion only.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.MovementLockAbility;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
abstract class StasisMovementMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 fenvilia$stasis(Vec3 delta) {
        Entity entity = (Entity) (Object) this;
        // A stopped temporal field, or a history lock of 2 or more, discards all motion, including
        // falling.
        if (TemporalFields.stopped(entity) || TemporalHistory.lock(entity) >= 2) return Vec3.ZERO;
        if (MovementLockAbility.locked(entity))
            return new Vec3(0.0D, Math.min(0.0D, delta.y), 0.0D);
        // StasisControl's lock keeps vertical motion in both directions and zeroes only horizontal
        // movement.
        return StasisControl.movementLocked(entity) ? new Vec3(0.0D, delta.y, 0.0D) : delta;
    }
}
