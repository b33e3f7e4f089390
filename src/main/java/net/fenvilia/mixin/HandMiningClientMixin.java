/*
 * Two client input hooks on Minecraft. continueAttack is skipped entirely while HandWeapons
 * reports aiming and the local player has at least one extra hand or any equipment bay. In
 * startAttack and continueAttack, only the swing call is suppressed when hand mining is enabled
 * and the crosshair is on a block; the rest of each method still runs.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandMining;
import net.fenvilia.power.hand.HandWeapons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class HandMiningClientMixin {
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void fenvilia$gunInput(boolean held, CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no hands and no bay, or when not aiming, vanilla continuous attacking proceeds.
        if (player == null || (ExtraHands.count(player) <= 0 && !EquipmentBay.any(player))
                || !HandWeapons.aiming(player)) return;
        callback.cancel();
    }

    @WrapOperation(method = {"startAttack", "continueAttack"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;swing(Lnet/minecraft/world/InteractionHand;)V"))
    private void fenvilia$swing(LocalPlayer player, InteractionHand hand, Operation<Void> original) {
        HitResult hit = Minecraft.getInstance().hitResult;
        // A null hit result counts as not a block, so the swing still plays.
        if (!HandMining.enabled(player) || hit == null || hit.getType() != HitResult.Type.BLOCK) {
            original.call(player, hand);
        }
    }
}
