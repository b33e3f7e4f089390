// Stand-in for Minecraft's LivingEntityRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/** A living entity drawn as its model, posed from the state, with layers on top. */
public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M extends net.minecraft.client.model.EntityModel<? super S>> extends net.minecraft.client.renderer.entity.EntityRenderer<T, S> implements net.minecraft.client.renderer.entity.RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Rotations are copied as they are now, without the partial-tick interpolation that
        // Minecraft's renderer applies.
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYRot() - entity.yBodyRot;
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0F;
        state.hasRedOverlay = entity.hurtTime > 0;
        state.scale = entity.getScale();
    }

    /** Scales the pose for the state before the model is drawn. */
    protected void scale(S state, PoseStack pose) {
    }

    /** Poses the model from the state and draws it with its texture, then its layers. */
    @Override
    @SuppressWarnings("unchecked")
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Unlike Minecraft, this stub applies neither state.scale nor the body rotation and model
        // flip; only the overridable scale hook runs.
        scale(state, pose);
        ((net.minecraft.client.model.EntityModel<S>) model).setupAnim(state);
        // The overlay is always NO_OVERLAY here, so hasRedOverlay gives no hurt tint, unlike
        // Minecraft.
        collector.submitModel((net.minecraft.client.model.EntityModel<S>) model, state, pose, model.renderType(getTextureLocation(state)),
                state.lightCoords, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, state.outlineColor, null);
        for (RenderLayer<S, M> layer : layers) layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
