// Stand-in for Minecraft's SubmitNodeCollector: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Queues what a frame draws. The stand-in draws nothing; custom geometry is built into a scratch
 * buffer so the caller's vertex code runs.
 */
public class SubmitNodeCollector {
    /** Builds geometry for one render type under a pose. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        // Runs the renderer at once into a throwaway buffer, unlike Minecraft, which queues it and
        // runs it later when the frame's batches are drawn.
        renderer.render(pose.last(), new VertexConsumer());
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay,
                                int outlineColor, Object crumblingOverlay) {
    }

    /** Draws with the model's own render type for the texture. */
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, net.minecraft.resources.Identifier texture, int light,
                                int overlay, int outlineColor, Object crumblingOverlay) {
        submitModel(model, state, pose, model.renderType(texture), light, overlay, outlineColor, crumblingOverlay);
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay,
                                int tintColor, Object sprite, int outlineColor, Object crumblingOverlay) {
    }

    public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay,
                                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
    }

    public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay, Object sprite,
                                boolean sheeted, boolean hasFoil, int tintColor, Object crumblingOverlay, int outlineColor) {
    }
}
