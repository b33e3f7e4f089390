/*
 * Answers LivingEntity's item and attribute queries from the HandContext bound to this entity.
 * Each hook checks its own flags on the context (use, melee, mining, weapon, render, external). It
 * falls through to vanilla when the context is null or the flags don't match. Item-use state comes
 * from HandUseSystem, the HandUseAccess accessor and the per-slot ExtraHands arrays. Blocking is
 * checked at return, so extra hands supply a shield only when vanilla found none.
 */
package net.fenvilia.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.hand.HandUseSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Item-use, weapon, attribute and render queries answered for the hand in the current context. */
@Mixin(LivingEntity.class)
abstract class ExtraHandEntityMixin
{
    @Inject(method = "setLivingEntityFlag", at = @At("HEAD"), cancellable = true)
    private void fenvilia$useFlag(int flag, boolean value, CallbackInfo ci)
    {
        var c = HandContext.of(this);
        // Only living-entity flags 1 and 2 are intercepted, and only in a use scope. Any other
        // flag, or no use scope, falls through to vanilla.
        if (c == null || !c.use || flag != 1 && flag != 2) return;
        // Flag 1 is forwarded to the slot's use state, while flag 2 is only cancelled. Either way
        // the entity's own flag stays unchanged.
        if (flag == 1) HandUseSystem.flag(c.player, c.slot, value);
        ci.cancel();
    }

    /** In a melee scope the weapon is the context hand's stack. */
    @Inject(method = "getWeaponItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$weapon(CallbackInfoReturnable<ItemStack> ci)
    {
        var c = HandContext.of(this);
        if (c != null && c.melee)
            ci.setReturnValue(c.stack());
    }

    /** Attribute values are taken from the context hand during melee, mining and weapon scopes. */
    @Inject(method = "getAttributeValue", at = @At("HEAD"), cancellable = true)
    private void fenvilia$attribute(Holder<Attribute> type, CallbackInfoReturnable<Double> ci)
    {
        var c = HandContext.of(this);
        // Each of the three scope kinds sends every attribute read to the context, not just
        // weapon-related ones.
        if (c != null && (c.melee || c.mining || c.weapon))
            ci.setReturnValue(c.attribute(type));
    }

    @Inject(method = "getUsedItemHand", at = @At("HEAD"), cancellable = true)
    private void fenvilia$hand(CallbackInfoReturnable<InteractionHand> ci)
    {
        var c = HandContext.of(this);
        // External scopes are excluded, so vanilla reports the hand there while every other
        // context supplies its own.
        if (c != null && !c.external) ci.setReturnValue(c.hand());
    }

    @Inject(method = "getUseItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$useItem(CallbackInfoReturnable<ItemStack> ci)
    {
        var c = HandContext.of(this);
        // Use scopes read the stored use item through the HandUseAccess accessor. Render-only
        // scopes return the context hand's stack.
        if (c != null && (c.render || c.use))
            ci.setReturnValue(c.use ? ((HandUseAccess) this).fenvilia$getUse() : c.stack());
    }

    @Inject(method = "isUsingItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$using(CallbackInfoReturnable<Boolean> ci)
    {
        var c = HandContext.of(this);
        // In render scopes, slots 0 and 1 report use from a non-zero action value. Higher slots
        // and every use scope read useActive, so c.slot must be a valid index into that array.
        if (c != null && (c.render || c.use))
            ci.setReturnValue(!c.use && c.slot < 2
                    ? ExtraHands.state(c.player).action[c.slot] != 0 : ExtraHands.state(c.player).useActive[c.slot]);
    }

    @Inject(method = "getUseItemRemainingTicks", at = @At("HEAD"), cancellable = true)
    private void fenvilia$remaining(CallbackInfoReturnable<Integer> ci)
    {
        var c = HandContext.of(this);
        // Example: a use duration of 32 with 10 ticks elapsed gives 22. The result is clamped at 0
        // once elapsed passes the duration.
        if (c != null && c.render)
            ci.setReturnValue(Math.max(0, c.stack().getUseDuration(c.player) - c.elapsed()));
    }

    /** When vanilla finds no blocking item, a player's extra hands may supply one. */
    @Inject(method = "getItemBlockingWith", at = @At("RETURN"), cancellable = true)
    private void fenvilia$shield(CallbackInfoReturnable<ItemStack> ci)
    {
        // Only players are checked, and only when vanilla returned null, so a non-null vanilla
        // result always stands.
        if (ci.getReturnValue() == null && (Object) this instanceof Player p)
        {
            var shield = ExtraHands.blocking(p);
            if (shield != null) ci.setReturnValue(shield);
        }
    }
}
