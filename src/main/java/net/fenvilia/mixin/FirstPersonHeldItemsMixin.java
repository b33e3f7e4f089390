/*
 * Wraps the first-person arm render of the player renderer with two hooks. The wrapper around
 * renderHand checks whether the local player has an equipment bay installed on the side being
 * drawn. If so, it rotates the pose 45 degrees about a vertical axis through the arm's pivot and
 * then delegates; otherwise it delegates unchanged. The injection inside the original body runs
 * just before the arm model part is submitted, so held items submitted through
 * FirstPersonHeldItems use the already rotated pose.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.fenvilia.client.FirstPersonHeldItems;
import net.fenvilia.cybernetics.EquipmentBay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Turns an arm with an installed equipment bay and submits held items for the first-person hand.
@Mixin(AvatarRenderer.class)
abstract class FirstPersonHeldItemsMixin {
    /**
     * Created on the first active render and reused for every later hand render of this renderer
     * instance; it stays null until then.
     */
    @Unique
    private FirstPersonHeldItems.Binding fenvilia$itemGrip;

    /**
     * The side is chosen by identity comparison with the model's left arm, so any other part
     * passed in is treated as the right arm.
     */
    @WrapMethod(method = "renderHand")
    private void fenvilia$bayArmRoll(PoseStack pose, SubmitNodeCollector nodes, int light, Identifier texture,
                                     ModelPart arm, boolean sleeve, Operation<Void> renderHand) {
        LocalPlayer local = Minecraft.getInstance().player;
        PlayerModel model = ((AvatarRenderer<?>) (Object) this).getModel();
        boolean left = arm == model.leftArm;
        String side = left ? "left" : "right";
        // With no local player, no bay data or no bay on this side, the hand renders exactly as
        // vanilla.
        if (local == null || !local.hasData(EquipmentBay.VIEW) || !EquipmentBay.installed(local, side)) {
            renderHand.call(pose, nodes, light, texture, arm, sleeve);
            return;
        }
        // Slim skins move the pivot by half a pixel instead of one: outward to +x for the left arm
        // and to -x for the right.
        float slim = local.getSkin().model() == PlayerModelType.SLIM ? 0.5F : 1.0F;
        PartPose initial = arm.getInitialPose();
        // Model units are pixels and PoseStack uses blocks, hence the division by 16; for example,
        // an initial x of 5 on a classic left arm gives (5 + 1) / 16 = 0.375.
        float px = (initial.x() + (left ? slim : -slim)) / 16.0F;
        float py = initial.y() / 16.0F;
        float pz = initial.z() / 16.0F;
        // The push/pop pair sits in try/finally, so the stack stays balanced even if the inner
        // render throws and later draws are not left rotated.
        pose.pushPose();
        try {
            // Translating to the pivot, rotating, then translating back turns the arm about that
            // point rather than the origin: -45 degrees for the left arm and +45 for the right.
            pose.translate(px, py, pz);
            pose.mulPose(Axis.YP.rotationDegrees(left ? -45.0F : 45.0F));
            pose.translate(-px, -py, -pz);
            renderHand.call(pose, nodes, light, texture, arm, sleeve);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Hooks the call that submits the arm part, so items share the arm's pose, light and node
     * collector.
     */
    @Inject(method = "renderHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "submitModelPart(Lnet/minecraft/client/model/geom/ModelPart;Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/rendertype/RenderType;IILnet/minecraft/client/renderer/texture/TextureAtlasSprite;)V"))
    private void fenvilia$held(PoseStack pose, SubmitNodeCollector nodes, int light, Identifier texture,
                               ModelPart arm, boolean sleeve, CallbackInfo cir) {
        // While the feature is inactive, nothing is submitted and no binding is allocated.
        if (!FirstPersonHeldItems.active()) return;
        AvatarRenderer<?> renderer = (AvatarRenderer<?>) (Object) this;
        if (fenvilia$itemGrip == null) fenvilia$itemGrip = new FirstPersonHeldItems.Binding(renderer);
        FirstPersonHeldItems.submit(renderer, fenvilia$itemGrip, arm, pose, nodes, light);
    }
}
