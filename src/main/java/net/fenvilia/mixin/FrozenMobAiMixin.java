/*
 * Cancels Mob.serverAiStep at its head when the mob has the FROZEN serum effect or
 * TemporalHistory.lock returns 2 or more. A lock of 1 or less leaves the AI running, and only this
 * step is skipped.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.Mob;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips the server AI step of frozen or time-locked mobs.
@Mixin(Mob.class)
public abstract class FrozenMobAiMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void fenvilia$frozenAi(CallbackInfo callback) {
        if (((Mob) (Object) this).hasEffect(SerumEffects.FROZEN)
                || TemporalHistory.lock((Mob) (Object) this) >= 2) {
            callback.cancel();
        }
    }
}
