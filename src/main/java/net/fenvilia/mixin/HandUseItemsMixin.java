/*
 * Intercepts LivingEntity's hand and equipment item accessors while a HandContext is open for the
 * entity. Reads are answered from the context's stack or its external items. Writes are routed to
 * extra-hand state, the equipment bay or the player's inventory. With no context, every injector
 * falls through to vanilla, and the context's flags decide which route applies.
 */
package net.fenvilia.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Redirects hand item reads and writes to the active hand context.
@Mixin(LivingEntity.class)
abstract class HandUseItemsMixin {
    /**
     * Only main-hand and off-hand equipment slots are redirected, and only for an external
     * context; armor slots stay vanilla.
     */
    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void bay$equipment(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> callback) {
        var context = HandContext.of(this);
        if (context != null && context.external && (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND)) callback.setReturnValue(context.externalItem(slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND));
    }

    // Forces extra-hand melee/mining vanilla code to use its own held item, including vanilla predicates that inspect mainhand directly.
    @Inject(method = "getMainHandItem", at = @At("HEAD"), cancellable = true) private void fenvilia$weaponView(CallbackInfoReturnable<ItemStack> callback) {
        var context = HandContext.of(this);
        // Any of melee, mining or weapon mode makes the main hand read as the context's stack,
        // whichever hand that stack belongs to.
        if (context != null && (context.melee || context.mining || context.weapon)) callback.setReturnValue(context.stack());
    }

    @Inject(method = "getItemInHand", at = @At("HEAD"), cancellable = true) private void fenvilia$get(InteractionHand hand, CallbackInfoReturnable<ItemStack> callback) {
        var context = HandContext.of(this);
        // An external context wins and answers for either hand; otherwise the context stack is
        // returned for the hand in use, or for the main hand while mining.
        if (context != null && context.external) callback.setReturnValue(context.externalItem(hand));
        else if (context != null && ((context.use && hand == context.hand()) || (context.mining && hand == InteractionHand.MAIN_HAND))) callback.setReturnValue(context.stack());
    }

    /**
     * Branch order matters: external first, then bay-backed slots, then mining, then plain use; a
     * write matching none reaches vanilla.
     */
    @Inject(method = "setItemInHand", at = @At("HEAD"), cancellable = true) private void fenvilia$set(InteractionHand hand, ItemStack stack, CallbackInfo callback) {
        var context = HandContext.of(this);
        if (context != null && context.external) {
            context.externalSet(hand, stack);
            callback.cancel();
        } else if (context != null && (context.use || context.mining) && context.slot >= 2 && EquipmentBay.ready(context.player, EquipmentBay.side(context.player, hand))) {
            // Slots 2 and up write through the equipment bay side mapped to this hand.
            EquipmentBay.set(context.player, EquipmentBay.side(context.player, hand), stack);
            // Cancelling keeps vanilla from also writing the stack into the player's real hand.
            callback.cancel();
        } else if (context != null && context.mining && hand == InteractionHand.MAIN_HAND) {
            // Mining writes land by slot: 0 and 1 go to extra-hand state, 3 goes to inventory
            // index 40 (vanilla's offhand slot), and anything else goes to the selected hotbar
            // slot. For example, slot 2 with the bay not ready writes to the selected hotbar slot.
            if (context.slot < 2) ExtraHands.state(context.player).setItem(context.slot, stack);
            else context.player.getInventory().setItem(context.slot == 3 ? 40 : context.player.getInventory().getSelectedSlot(), stack);
            callback.cancel();
        } else if (context != null && context.use && hand == context.hand() && context.slot < 2) {
            // Use writes are captured only for extra hands 0 and 1 on the matching hand; slots 2
            // and 3 without a ready bay fall through to vanilla.
            ExtraHands.state(context.player).setItem(context.slot, stack);
            callback.cancel();
        }
    }
}
