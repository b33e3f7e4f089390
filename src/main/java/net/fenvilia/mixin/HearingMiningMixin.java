/*
 * Hooks the server's per-tick block-break progress calculation and reports the mined position and
 * block state to SoundDetectionAbility. It does so only on ticks where the game tick counter is a
 * multiple of four, and leaves the progress value itself untouched.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.ability.utility.SoundDetectionAbility;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Maps server block-break progress to audible mining clicks, every fourth tick.
@Mixin(ServerPlayerGameMode.class) abstract class HearingMiningMixin {
    @Shadow @Final protected ServerPlayer player; @Shadow private int gameTicks;

    @Inject(method = "incrementDestroyProgress", at = @At("HEAD"))
    private void fenvilia$mining(BlockState state, BlockPos pos, int started, CallbackInfoReturnable<Float> callback) {
        // Masking with 3 keeps the low two bits, so ticks 0, 4 and 8 pass while 1, 2 and 3 do not.
        if ((gameTicks & 3) == 0) SoundDetectionAbility.mining(player, pos, state);
    }
}
