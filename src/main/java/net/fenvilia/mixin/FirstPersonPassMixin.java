/*
 * Hooks three points of LivingEntityRenderer's submit pass and hands each one, together with the
 * renderer itself, to a Fenvilia client class. Right after scale() the pose goes to GunAimView.
 * The body model's submitModel call is wrapped so it can be skipped for a layer-only state. Before
 * popPose, FirstPersonPackArms submits its own nodes through the same collector.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.fenvilia.client.FirstPersonPackArms;
import net.fenvilia.client.GunAimView;
import net.fenvilia.client.OctantFirstPerson;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The avatar renderer's first-person pass: gun sighting, the Octant's layer-only view and the pack arms. */
@Mixin(LivingEntityRenderer.class)
abstract class FirstPersonPassMixin {
    /** A sighted gun turns the whole pass onto the camera's line before anything is drawn. */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;scale(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
                    shift = At.Shift.AFTER))
    private void fenvilia$gunAim(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                 CameraRenderState camera, CallbackInfo ci) {
        // Runs just after scale() returns, so the pose already carries the renderer's scaling.
        // Whatever apply does to the pose stays on the stack for every later submission in this
        // pass, up to the closing popPose.
        GunAimView.apply(this, state, pose);
    }

    /** A layer-only state draws its layers without the body model. */
    @WrapOperation(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIILjava/lang/Object;)V"))
    private void fenvilia$body(SubmitNodeCollector collector, Model<?> model, Object state, PoseStack pose, RenderType type,
                               int light, int overlay, int outline, Object crumbling, Operation<Void> submit) {
        // The state arrives as Object because submitModel is generic, so it is cast to
        // EntityRenderState for the check.
        if (!OctantFirstPerson.isLayerOnly((EntityRenderState) state)) {
            // The arguments pass through unchanged, so a normal state renders exactly as it would
            // without the wrap. Only this one call is skipped for a layer-only state, and the rest
            // of submit still runs.
            submit.call(collector, model, state, pose, type, light, overlay, outline, crumbling);
        }
    }

    /** The pass ends with the gun view hands and the arms of the pack layers. */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
    private void fenvilia$packArms(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                   CameraRenderState camera, CallbackInfo ci) {
        // Injected before each popPose call in submit, while the pose still holds the pass's
        // transforms. This way the arms are placed under the same pose as the body.
        FirstPersonPackArms.submit(this, state, pose, collector);
    }
}
