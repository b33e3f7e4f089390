/*
 * Redirects the player's inventory to the Equipment Bay while the player's HandContext is marked
 * external. Reading the selected item returns the bay's main-hand item. Writing the selected
 * hotbar slot or the offhand slot stores the stack in the bay side for that hand. Both hooks look
 * up the context from the shadowed player, so vanilla runs unchanged when no context exists or it
 * isn't external.
 */
package net.fenvilia.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.power.hand.HandContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While an external hand scope is active, selected-item reads and writes to the selected or offhand slot
 *  go through the Exosuit Equipment Bay. */
@Mixin(Inventory.class)
abstract class EquipmentBayInventoryMixin
{
    /**
     * Owning player, shadowed so both hooks can look up its hand context and its bay sides.
     */
    @Shadow @Final
    public Player player;

    @Inject(method = "getSelectedItem", at = @At("HEAD"), cancellable = true)
    private void bay$selected(CallbackInfoReturnable<ItemStack> ci)
    {
        // A null context means no scope is active, so vanilla's selected item is returned.
        var c = HandContext.of(this.player);
        if (c != null && c.external)
            ci.setReturnValue(c.externalItem(InteractionHand.MAIN_HAND));
    }

    @Inject(method = "setItem", at = @At("HEAD"), cancellable = true)
    private void bay$set(int slot, ItemStack stack, CallbackInfo ci)
    {
        var c = HandContext.of(this.player);
        // Slot 40 is the offhand slot.
        if (c != null && c.external && (slot == this.player.getInventory().getSelectedSlot() || slot == 40))
        {
            // Slot 40 maps to the offhand. Any other slot that gets here equals the selected slot
            // and maps to the main hand.
            var h = slot == 40 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            var side = EquipmentBay.side(this.player, h);
            // When the bay side is not ready, the hook falls through and vanilla writes the slot
            // as usual.
            if (EquipmentBay.ready(this.player, side))
            {
                EquipmentBay.set(this.player, side, stack);
                // Cancelling skips vanilla's write, so the stack is stored through the bay instead
                // of the inventory slot.
                ci.cancel();
            }
        }
    }
}
