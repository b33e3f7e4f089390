package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.util.ModelUtil;

final class GunViewHands {
    private GunViewHands() {
    }

    /**
     * Both hands are baked once, when the class loads, and then reposed every frame.
     */
    private static final ModelPart RIGHT = hand(false);
    private static final ModelPart LEFT = hand(true);

    /**
     * A 3×3×3 cube 8 pixels down the limb, placed mirrored for left and right. The texture offsets
     * read from the 64×64 player skin, at different places for each side.
     */
    private static ModelPart hand(boolean left) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("hand", CubeListBuilder.create()
                .texOffs(left ? 32 : 40, left ? 56 : 24)
                .addBox(left ? -.5F : -2.5F, 8, -1.5F, 3, 3, 3), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64).bakeRoot().getChild("hand");
    }

    static void submit(AvatarRenderer<?> renderer, AvatarRenderState state, PoseStack pose,
                       SubmitNodeCollector collector) {
        // Nothing is drawn unless aiming is in progress, which is when GunAimView has saved arm
        // state.
        if (GunAimView.progress() <= 0) {
            return;
        }
        PlayerModel model = renderer.getModel();
        Identifier texture = renderer.getTextureLocation(state);
        ModelPart[] parts = {model.rightArm, model.leftArm};
        ModelPart[] hands = {RIGHT, LEFT};
        for (int i = 0; i < 2; i++) {
            // Only draw a hand whose arm was visible before it was hidden.
            if (GunAimView.handVisible(parts[i])) {
                ModelPart p = hands[i];
                // Order matters: reset clears last frame's pose, copyProperties takes the current
                // arm, and nativeArm then overrides it with the transform saved before hiding,
                // when one exists.
                p.resetPose();
                ModelUtil.copyProperties(parts[i], p);
                GunAimView.nativeArm(parts[i], p);
                // Set last so the hand draws even though the arm it copies from is hidden.
                p.visible = true;
                collector.submitModelPart(p, pose, RenderTypes.entityCutout(texture),
                        state.lightCoords, OverlayTexture.NO_OVERLAY, null);
            }
        }
    }
}
