package net.fenvilia.mixin;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Selected-item reads during mining scopes and hotbar selection notifications for the extra hands. */
@Mixin(Inventory.class)
abstract class ExtraHandSelectionMixin
{
    /**
     * Shadowed so the hand context can be looked up for the inventory's owner.
     */
    @Shadow @Final public Player player;

    /**
     * In a mining scope, the selected item is the context hand's stack, so tool checks see that
     * hand.
     */
    @Inject(method = "getSelectedItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$mining(CallbackInfoReturnable<ItemStack> ci)
    {
        var c = HandContext.of(this.player);
        if (c != null && c.mining)
            ci.setReturnValue(c.stack());
    }

    /** Lets the extra hands react to a change of the selected hotbar slot. */
    @Inject(method = "setSelectedSlot", at = @At("TAIL"))
    private void fenvilia$selected(int slot, CallbackInfo ci)
    {
        ExtraHands.selectionChanged(this.player);
    }
}
