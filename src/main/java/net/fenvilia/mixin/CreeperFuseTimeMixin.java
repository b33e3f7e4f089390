/*
 * Scales how fast a creeper's fuse advances by a time rate. The server computes the rate from
 * TimeDilationAbility and records it in PerceptionState, and the client reads the rate back from
 * there. Fractional steps build up across ticks so that slow rates still advance the fuse.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.monster.Creeper;
import net.fenvilia.power.PerceptionState;
import net.fenvilia.power.ability.combat.TimeDilationAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Creeper.class)
abstract class CreeperFuseTimeMixin {

    /**
     * Holds the fractional fuse progress carried between ticks. fenvilia$direction is the step
     * last seen, so the credit resets whenever the step changes.
     */
    @Unique private double fenvilia$fuseCredit;
    @Unique private int fenvilia$direction;

    /**
     * Replaces the first int local stored in tick, which is treated here as the per-tick fuse
     * step.
     */
    @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 0)
    private int fenvilia$fuse(int direction) {
        Creeper creeper = (Creeper) (Object) this;
        double rate;
        if (creeper.level().isClientSide())
            rate = PerceptionState.fuseRate(creeper);
        else {
            rate = TimeDilationAbility.fuseRate(creeper);
            PerceptionState.updateFuseRate(creeper, rate);
        }
        if (direction != fenvilia$direction) {
            fenvilia$fuseCredit = 0.0;
            fenvilia$direction = direction;
        }
        // At the normal rate the step passes through unchanged and no credit is kept.
        if (rate == 1.0) {
            fenvilia$fuseCredit = 0.0;
            return direction;
        }
        // Example: a step of 1 at rate 0.25 returns 0, 0, 0 and then 1 on the fourth tick, when
        // the credit reaches 1.0. At rate 2.5 it returns 2, 3, 2, 3. The int cast truncates toward
        // zero, so negative steps carry their remainder the same way.
        fenvilia$fuseCredit += direction * rate;
        int progress = (int) fenvilia$fuseCredit;
        fenvilia$fuseCredit -= progress;
        return progress;
    }
}
