/*
 * Adjusts first-person hand drawing on the client. Before the vanilla hands, the extra hands'
 * items are submitted through HandItemLayer. Each vanilla hand is then wrapped: with extra hands,
 * it is skipped if its source slot is unavailable, its swing may be replaced by mining progress,
 * and it runs inside a render view for that slot. While a held-item grip scope is open, vanilla's
 * first-person item render is suppressed and the wrap draws the holding arm itself. It also draws
 * the bare opposite arm beside an empty offhand when both arms should show.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.fenvilia.client.FirstPersonArmVisibility;
import net.fenvilia.client.FirstPersonHeldItems;
import net.fenvilia.client.hand.HandItemLayer;
import net.fenvilia.power.ability.utility.VisibleArmsAbility;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.hand.HandMining;
import net.threetag.palladium.power.ability.AbilitySerializers;
import net.threetag.palladium.power.ability.AbilityUtil;
import net.threetag.palladium.power.ability.DualWieldingAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** First-person held item and arm rendering for the vanilla hands and the extra hands. */
@Mixin(ItemInHandRenderer.class)
abstract class ExtraHandFirstPersonItemsMixin
{
    /**
     * Previous and current offhand equip heights, interpolated to place the opposite arm at the
     * offhand's height.
     */
    @Shadow private float offHandHeight;
    @Shadow private float oOffHandHeight;

    /**
     * The body never runs, since the shadow binds calls to the target's own renderPlayerArm.
     */
    @Shadow
    private void renderPlayerArm(PoseStack pose, SubmitNodeCollector queue, int light, float height,
                                 float swing, HumanoidArm arm)
    {
        throw new AssertionError();
    }

    @WrapMethod(method = "renderArmWithItem")
    private void fenvilia$item(AbstractClientPlayer player, float partial, float pitch, InteractionHand hand,
                               float swing, ItemStack stack, float height, PoseStack pose,
                               SubmitNodeCollector queue, int light, Operation<Void> original)
    {
        // With extra hands, a vanilla hand is only drawn when its source slot is available.
        boolean extra = ExtraHands.count(player) > 0;
        // Vanilla hands map to extra-hand source slots: the main hand to 2 and the offhand to 3.
        int source = hand == InteractionHand.MAIN_HAND ? 2 : 3;
        // Without extra hands, availability is not checked and both vanilla hands draw as usual.
        if (extra && !ExtraHands.available(player, source)) return;

        // A negative result means no mining swing, so the vanilla swing is kept. Without extra
        // hands, -1 forces that case.
        float miningSwing = extra ? HandMining.swingProgress(player, source, partial) : -1.0F;
        if (miningSwing >= 0.0F) swing = miningSwing;

        // Either resource may be null, and try-with-resources skips null resources on close. The
        // view exists only with extra hands. The grip exists only for a visible player with camera
        // animation holding anything other than a filled map.
        try (var view = extra ? HandContext.renderView(player, source).enter() : null;
             var itemGrip = !player.isInvisible() && FirstPersonArmVisibility.cameraAnimation(player)
                     && !stack.is(Items.FILLED_MAP) ? FirstPersonHeldItems.enter(player) : null)
        {
            // The original call runs inside both scopes, so its item render reaches the renderItem
            // hook while the grip is active.
            original.call(player, partial, pitch, hand, swing, stack, height, pose, queue, light);

            // Draw the free opposite arm alongside an empty-offhand main hand when both arms should show.
            if (hand == InteractionHand.MAIN_HAND && player.getOffhandItem().isEmpty() && !stack.is(Items.FILLED_MAP)
                    && !player.isInvisible() && FirstPersonArmVisibility.cameraAnimation(player)
                    && VisibleArmsAbility.bothArms(player)
                    && !AbilityUtil.isTypeEnabled(player, AbilitySerializers.SHOW_BOTH_ARMS.get())
                    && !DualWieldingAbility.isActive(player))
            {
                // Push and pop keep the extra arm's transforms out of the rest of the hand pass,
                // even if drawing throws.
                pose.pushPose();
                try
                {
                    // Height is one minus the interpolated offhand height. The arm swings only
                    // when the offhand is the arm being swung, otherwise the swing is 0.
                    renderPlayerArm(pose, queue, light, 1.0F - Mth.lerp(partial, this.oOffHandHeight, this.offHandHeight),
                            player.swingingArm == InteractionHand.OFF_HAND
                                    ? player.getAttackAnim(partial) : 0.0F,
                            player.getMainArm().getOpposite());
                }
                finally
                {
                    pose.popPose();
                }
            }

            // These are the grip conditions plus a non-empty stack, so the holding arm is drawn
            // only where a grip scope was opened for a real item.
            if (!stack.isEmpty() && !stack.is(Items.FILLED_MAP) && !player.isInvisible()
                    && FirstPersonArmVisibility.cameraAnimation(player))
            {
                // Same push and pop pairing as above, so the arm's transforms don't leak into
                // later draws.
                pose.pushPose();
                try
                {
                    // Draw the arm holding the item.
                    renderPlayerArm(pose, queue, light, height, swing,
                            hand == InteractionHand.MAIN_HAND
                                    ? player.getMainArm() : player.getMainArm().getOpposite());
                }
                finally
                {
                    pose.popPose();
                }
            }
        }
    }

    /** While a held-item grip scope is active, vanilla's first-person item render is skipped. */
    @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$nativeGrip(LivingEntity entity, ItemStack stack, ItemDisplayContext display,
                                     PoseStack pose, SubmitNodeCollector queue, int light, CallbackInfo ci)
    {
        // Only the two first-person display contexts are skipped, so other item renders during the
        // grip still draw.
        if (FirstPersonHeldItems.active() && (display == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || display == ItemDisplayContext.FIRST_PERSON_LEFT_HAND))
            ci.cancel();
    }

    /** Submits the extra hands' first-person items before the vanilla hands. */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void fenvilia$hands(float partial, PoseStack pose, SubmitNodeCollector queue,
                                LocalPlayer player, int light, CallbackInfo ci)
    {
        // Injected at HEAD, so extra-hand items are submitted before any vanilla hand's.
        HandItemLayer.firstPerson(pose, queue, player, light);
    }
}
