// Stand-in for Minecraft's AvatarRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/** Draws players and other avatars with the player model of their skin's arm shape. */
public class AvatarRenderer<T extends net.minecraft.world.entity.Avatar> extends net.minecraft.client.renderer.entity.LivingEntityRenderer<T, net.minecraft.client.renderer.entity.state.AvatarRenderState, net.minecraft.client.model.player.PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin == null ? null : state.skin.body().texturePath();
    }

    /** Queues a first-person arm part with the skin. */
    private void renderHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin,
                            net.minecraft.client.model.geom.ModelPart arm, boolean sleeve) {
        // The sleeve flag is ignored here; Minecraft's uses it to show or hide the sleeve.
        collector.submitModelPart(arm, pose, getModel().renderType(skin), light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, null);
    }

    /** Queues the first-person right arm with the skin. */
    public void renderRightHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(pose, collector, light, skin, getModel().rightArm, sleeve);
    }

    /** Queues the first-person left arm with the skin. */
    public void renderLeftHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(pose, collector, light, skin, getModel().leftArm, sleeve);
    }
}
