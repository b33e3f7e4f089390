/*
 * Lets HandItemLayer take over held-item drawing for a render state. When the state's OWNS_ITEMS
 * render data is true, vanilla's submitArmWithItem returns at once for every arm of that state, so
 * the items are not drawn twice.
 */
package net.fenvilia.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.client.hand.HandItemLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla held-item submission for render states whose items HandItemLayer draws itself. */
@Mixin(ItemInHandLayer.class)
abstract class ExtraHandHeldItemsMixin
{
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$items(ArmedEntityRenderState state, ItemStackRenderState item, ItemStack stack,
                                HumanoidArm arm, PoseStack pose, SubmitNodeCollector queue, int light,
                                CallbackInfo ci)
    {
        // Boolean.TRUE.equals treats missing render data (null) and false alike, so states without
        // the flag keep vanilla rendering.
        if (Boolean.TRUE.equals(state.getRenderData(HandItemLayer.OWNS_ITEMS))) ci.cancel();
    }
}
