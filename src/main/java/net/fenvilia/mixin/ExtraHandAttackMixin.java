/*
 * Routes Player's attack bookkeeping to the hand named by the current HandContext. Item writes
 * from itemAttackInteraction go to the external store, or to the extra-hand slot for melee scopes
 * with a non-negative slot, or otherwise to vanilla. In non-external melee scopes, attack strength
 * reads and ticker resets use ExtraHands' per-slot charge instead of the player's shared ticker.
 */
package net.fenvilia.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Per-hand attack charge, cooldown reset and broken-item writes for the hand in the current context. */
@Mixin(Player.class)
abstract class ExtraHandAttackMixin
{
    @Redirect(method = "itemAttackInteraction",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/player/Player;setItemInHand(Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/ItemStack;)V"))
    private void fenvilia$broken(Player p, InteractionHand hand, ItemStack stack)
    {
        // Order matters: an external context wins over melee. A melee context with a slot below
        // zero falls back to vanilla setItemInHand with the passed hand.
        var c = HandContext.of(p);
        if (c != null && c.external)
            c.externalSet(hand, stack);
        else if (c != null && c.melee && c.slot >= 0)
            ExtraHands.state(p).setItem(c.slot, stack);
        else
            p.setItemInHand(hand, stack);
    }

    @Inject(method = "getAttackStrengthScale", at = @At("HEAD"), cancellable = true)
    private void fenvilia$charge(float partial, CallbackInfoReturnable<Float> ci)
    {
        var c = HandContext.of(this);
        // External melee scopes keep vanilla's charge, so only extra-hand slots get per-slot
        // timers.
        if (c != null && c.melee && !c.external)
            ci.setReturnValue(ExtraHands.attackScale(c.player, c.slot, partial));
    }

    @Inject(method = {"resetAttackStrengthTicker", "onAttack"}, at = @At("HEAD"), cancellable = true)
    private void fenvilia$reset(CallbackInfo ci)
    {
        var c = HandContext.of(this);
        // Both resetAttackStrengthTicker and onAttack are cancelled here, so an extra-hand swing
        // leaves the vanilla attack ticker as it was.
        if (c != null && c.melee && !c.external)
        {
            ExtraHands.swung(c.player, c.slot);
            ci.cancel();
        }
    }
}
