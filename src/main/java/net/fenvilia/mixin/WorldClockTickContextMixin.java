/*
 * Runs the server clock manager's tick between WorldTimeRates.enter, with the server, and
 * WorldTimeRates.exit.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.ServerClockManager;
import net.fenvilia.power.WorldTimeRates;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerClockManager.class)
abstract class WorldClockTickContextMixin {
    @Shadow private MinecraftServer server;

    @WrapMethod(method = "tick")
    private void fenvilia$clockContext(Operation<Void> tick) {
        WorldTimeRates.enter(this.server);
        try {
            tick.call();
        } finally {
            WorldTimeRates.exit();
        }
    }
}
