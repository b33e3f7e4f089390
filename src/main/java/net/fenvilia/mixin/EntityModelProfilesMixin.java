/*
 * Hooks the living entity renderer's submit so EntityModelProfiles can animate the model right
 * after the vanilla posing, reading the same render state the pose was built from.
 */
package net.fenvilia.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.fenvilia.client.render.EntityModelProfiles;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
abstract class EntityModelProfilesMixin {
    /**
     * The renderer's own model field, the same object that setupAnim has just posed for this
     * state.
     */
    @Shadow protected EntityModel<?> model;

    /** The entity's profile clips animate the model after its own pose is set. */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Ljava/lang/Object;)V", shift = At.Shift.AFTER))
    private void fenvilia$profiles(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                   CameraRenderState camera, CallbackInfo ci) {
        // Runs after setupAnim, so changes made here are layered over the vanilla pose instead of
        // being overwritten by it before the model is submitted.
        EntityModelProfiles.animate(model, state);
    }
}
