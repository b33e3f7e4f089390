/*
 * Injects at the tail of ServerLevel.sendBlockUpdated and passes the level and changed position to
 * Folding.changed after vanilla has finished. Both states and the flags are ignored, so every
 * update is reported whatever changed.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.spacetime.Folding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Reports every sent block update to the folding logic.
@Mixin(ServerLevel.class)
abstract class FoldBlockUpdatesMixin {
    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void fenvilia$foldChanged(BlockPos position, BlockState oldState, BlockState newState,
                                      int flags, CallbackInfo callback) {
        Folding.changed((ServerLevel) (Object) this, position);
    }
}
