/*
 * Draws pack render layers onto the local player's arms during the first-person animation pass,
 * and submits gun view hands first. It returns early unless the state comes from the first-person
 * pass, the renderer is an avatar renderer, the camera is the local player and no gun scope is up.
 * The arms drawn for each layer follow the first-person configuration held by the player's
 * animation manager.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;

import java.util.Collections;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.state.PalladiumRenderStateKeys;
import net.threetag.palladium.client.util.PerspectiveAwareConditions;

public final class FirstPersonPackArms {

    private FirstPersonPackArms() {
    }

    public static void submit(Object renderer, LivingEntityRenderState state,
                              PoseStack pose, SubmitNodeCollector collector) {
        if (!(state instanceof IAvatarAnimationState animation)
                || !animation.playerAnimLib$isFirstPersonPass()
                || !(renderer instanceof AvatarRenderer<?> avatarRenderer))
            return;
        LocalPlayer player = Minecraft.getInstance().player;
        // Viewing through another entity skips the whole pass.
        if (player == null || Minecraft.getInstance().getCameraEntity() != player) return;
        // While the scope is up nothing is drawn, gun view hands included.
        if (GunAimView.scope()) return;
        FirstPersonConfiguration configuration =
                PlayerAnimationAccess.getPlayerAnimManager(player).getFirstPersonConfiguration();
        // The map is cast without checks. An absent entry yields an empty map, so the loop draws
        // nothing.
        @SuppressWarnings("unchecked")
        Map<PackRenderLayer<PackRenderLayer.State>, PackRenderLayer.State> layers =
                (Map<PackRenderLayer<PackRenderLayer.State>, PackRenderLayer.State>)
                        (Map<?, ?>) state.getRenderDataOrDefault(
                                PalladiumRenderStateKeys.RENDER_LAYERS, Collections.emptyMap());
        if (state instanceof AvatarRenderState avatarState) {
            // Gun view hands are submitted once per call for avatar states, regardless of pack
            // layers or the arm configuration.
            GunViewHands.submit(avatarRenderer, avatarState, pose, collector);
        }
        for (var entry : layers.entrySet()) {
            PackRenderLayer<PackRenderLayer.State> layer = entry.getKey();
            PackRenderLayer.State layerState = entry.getValue();
            // Layers whose conditions reject the first-person perspective are skipped.
            if (!layer.shouldRender(layerState,
                    PerspectiveAwareConditions.Perspective.FIRST_PERSON))
                continue;
            PlayerModel model = avatarRenderer.getModel();
            // Each arm is drawn only when the configuration shows it, so one layer can land on
            // zero, one or both arms, lit with the state's light coordinates.
            if (configuration.isShowRightArm())
                layer.submitArm(pose, collector, HumanoidArm.RIGHT, model.rightArm,
                        avatarRenderer, layerState, state.lightCoords);
            if (configuration.isShowLeftArm())
                layer.submitArm(pose, collector, HumanoidArm.LEFT, model.leftArm,
                        avatarRenderer, layerState, state.lightCoords);
        }
    }
}
