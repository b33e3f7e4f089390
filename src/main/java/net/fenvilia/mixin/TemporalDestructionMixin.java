/*
 * Records destroyed blocks in TemporalHistory. The wrapper reads the block state before
 * Level.destroyBlock runs. It calls TemporalHistory.destroyed with that earlier state only on a
 * server level and only when the call reports success. The boolean result is returned unchanged.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
abstract class TemporalDestructionMixin {
    @WrapMethod(method = "destroyBlock(Lnet/minecraft/core/BlockPos;ZLnet/minecraft/world/entity/Entity;I)Z")
    private boolean fenvilia$destroyed(
            BlockPos origin,
            boolean drop,
            Entity breaker,
            int recursion,
            Operation<Boolean> destroy
    ) {
        Level level = (Level) (Object) this;
        // The state has to be read first, since after the call the position already holds whatever
        // replaced the block.
        BlockState before = level.getBlockState(origin);
        boolean destroyed = destroy.call(origin, drop, breaker, recursion);
        if (destroyed && level instanceof ServerLevel serverLevel) {
            TemporalHistory.destroyed(serverLevel, origin, before);
        }

        return destroyed;
    }
}
