/*
 * Adjusts how often a mob's server AI step runs under time dilation. At the head, the step is
 * skipped when TimeDilationAbility.aiTickAllowed refuses it. At the tail, when attackFactor lies
 * strictly between 0 and 1, the step is run Math.round(1 / factor) − 1 extra times.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.Mob;
import net.fenvilia.power.ability.combat.TimeDilationAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class TimeDilationMobMixin {
    @Unique private boolean fenvilia$extra;

    @Shadow protected abstract void serverAiStep();

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void fenvilia$timeDilation(CallbackInfo ci) {
        if (!TimeDilationAbility.aiTickAllowed((Mob) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "serverAiStep", at = @At("TAIL"))
    private void fenvilia$accelerate(CallbackInfo ci) {
        // The extra serverAiStep calls also reach this tail. The flag stops them from adding more
        // steps, and the finally block clears it even if a step throws.
        if (this.fenvilia$extra) return;
        double factor = TimeDilationAbility.attackFactor((Mob) (Object) this);
        if (factor >= 1.0D || factor <= 0.0D) return;
        this.fenvilia$extra = true;
        try {
            // A factor of 0.25 gives n = 4, so three extra steps. A factor of 0.4 rounds 2.5 up to
            // 3. Each extra call still passes the head check.
            for (int i = 1, n = (int) Math.round(1.0D / factor); i < n; i++) this.serverAiStep();
        } finally {
            this.fenvilia$extra = false;
        }
    }
}
