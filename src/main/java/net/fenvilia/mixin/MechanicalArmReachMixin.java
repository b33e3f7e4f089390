package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.appendage.MechanicalArmActions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class MechanicalArmReachMixin {
    /** A container that a mechanical arm holds open stays in reach as far as the arm reaches. */
    @Inject(method = "canInteractWithBlock", at = @At("HEAD"), cancellable = true)
    private void fenvilia$armReach(BlockPos pos, double buffer, CallbackInfoReturnable<Boolean> cir) {
        // Returning true at HEAD skips the vanilla distance check. Otherwise vanilla runs
        // unchanged with its own buffer. The cast through Object is needed because the mixin class
        // is not a Player at compile time.
        if (MechanicalArmActions.remoteRange((Player) (Object) this, pos)) cir.setReturnValue(true);
    }
}
