/*
 * Stops the local player's drop at its head and returns false when PreventActionsAbility reports
 * the hands blocked. The whole-stack flag does not affect the check.
 */
package net.fenvilia.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
abstract class HandDropMixin {
    @Inject(method = "drop", at = @At("HEAD"), cancellable = true)
    private void fenvilia$drop(boolean whole, CallbackInfoReturnable<Boolean> cir) {
        if (PreventActionsAbility.handsBlocked((LocalPlayer) (Object) this)) cir.setReturnValue(false);
    }
}
