/*
 * Lets PreventActionsAbility veto any change of the inventory's selected hotbar slot for the
 * player who owns the inventory.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
abstract class HandSelectionMixin {
    /**
     * The owning player, which the blocking check is asked about.
     */
    @Shadow @Final public Player player;

    /** A client whose hands are held keeps its hotbar slot until the server sets it. */
    @Inject(method = "setSelectedSlot", at = @At("HEAD"), cancellable = true)
    private void fenvilia$held(int slot, CallbackInfo ci) {
        // Cancelling at the head leaves the selected slot as it was, and nothing else in
        // setSelectedSlot runs.
        if (PreventActionsAbility.localSelectionBlocked(player)) ci.cancel();
    }
}
