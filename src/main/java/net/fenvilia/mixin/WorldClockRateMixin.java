package net.fenvilia.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.fenvilia.power.WorldTimeRates;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerClockManager.class)
abstract class WorldClockRateMixin {
    /** Each clock advances by its rate times the rate the time abilities of the ticking server set on it. */
    @ModifyArg(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/clock/ServerClockManager;advance(Lnet/minecraft/core/Holder;F)V"), index = 1)
    private float fenvilia$rate(Holder<WorldClock> clock, float rate) {
        // Only argument 1, the float rate passed to advance, is replaced. The clock holder is read
        // but passed on unchanged.
        return WorldTimeRates.effective(WorldTimeRates.tickServer(), clock, rate);
    }
}
