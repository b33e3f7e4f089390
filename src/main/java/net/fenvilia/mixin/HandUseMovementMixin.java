/*
 * Client-side LocalPlayer mixin that extends vanilla's use slowdown to the up to four hand slots
 * flagged in useActive. After vanilla scales movement input, it applies the smallest use-effects
 * speed multiplier among the active slots. It also reports slowdown, which denies sprint, if any
 * active slot's item forbids sprinting. Both checks are skipped for a player with no extra hands
 * and no equipment bay.
 */
package net.fenvilia.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.phys.Vec2;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandState;
import net.fenvilia.power.hand.HandUseSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Emulates many-hand use slowdown/sprint denial because vanilla speed is computed from a player's single useItem.
@Mixin(LocalPlayer.class)
abstract class HandUseMovementMixin {
    @Inject(method = "modifyInput", at = @At("RETURN"), cancellable = true) private void fenvilia$slow(Vec2 input, CallbackInfoReturnable<Vec2> callback) {
        var player = (LocalPlayer)(Object)this;
        // Also skipped while vanilla's own item use is active or the player is riding, so this
        // multiplier is not stacked on vanilla's.
        if ((ExtraHands.count(player) == 0 && !EquipmentBay.any(player)) || player.isUsingItem() || player.isPassenger()) return; float multiplier = 1; HandState use = ExtraHands.state(player);
        // Taking the minimum makes the slowest active item win: active hands at 0.2 and 0.5 give
        // 0.2. Items without USE_EFFECTS count as UseEffects.DEFAULT.
        for (int hand = 0; hand < 4; hand++) if (use.useActive[hand]) multiplier = Math.min(multiplier, HandUseSystem.item(player, hand).getOrDefault(DataComponents.USE_EFFECTS, UseEffects.DEFAULT).speedMultiplier());
        // When no active hand lowered the multiplier, vanilla's vector is returned as is.
        if (multiplier != 1) callback.setReturnValue(callback.getReturnValue().scale(multiplier));
    }

    @Inject(method = "isSlowDueToUsingItem", at = @At("RETURN"), cancellable = true) private void fenvilia$sprint(CallbackInfoReturnable<Boolean> callback) {
        var player = (LocalPlayer)(Object)this;
        // Only turns false into true; a vanilla true is never overridden.
        if (!callback.getReturnValue() && (ExtraHands.count(player) != 0 || EquipmentBay.any(player))) {
            HandState use = ExtraHands.state(player);
            // The first active hand whose item cannot sprint sets true and ends the scan.
            for (int hand = 0; hand < 4; hand++) if (use.useActive[hand] && !HandUseSystem.item(player, hand).getOrDefault(DataComponents.USE_EFFECTS, UseEffects.DEFAULT).canSprint()) {
                callback.setReturnValue(true);
                return;
            }
        }
    }
}
