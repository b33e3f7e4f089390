/*
 * Wraps Palladium's first-person aim animation so a scoped pose from ScopedFirstPersonAim can
 * strengthen it and roll the aiming hand. The pose is computed for the local player at the current
 * partial tick. The original animation then runs with the larger of the two progress values, and
 * the roll is applied to the same PoseStack afterward, using the arm part of the player's renderer
 * model.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.fenvilia.client.ScopedFirstPersonAim;
import net.threetag.palladium.client.animation.BuiltinAnimations;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BuiltinAnimations.class)
abstract class ScopedFirstPersonAimMixin {
    @WrapMethod(method = "firstPersonAim", remap = false)
    private static void fenvilia$scopedAim(PoseStack stack, HumanoidArm arm, float progress,
                                           Operation<Void> original) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no local player there is no pose to compute, so the original runs unchanged.
        if (player == null) {
            original.call(stack, arm, progress);
            return;
        }
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        ScopedFirstPersonAim.Pose scoped = ScopedFirstPersonAim.pose(player, arm, partialTick);
        // For example, incoming progress 0.3 with scoped progress 0.8 animates at 0.8; scoped
        // progress 0 leaves 0.3.
        original.call(stack, arm, Math.max(progress, scoped.progress()));
        // No roll is added when the scope is not raised at all or its roll angle is zero.
        if (scoped.progress() <= 0.0F || scoped.rollDegrees() == 0.0F) return;

        PlayerModel model = mc.getEntityRenderDispatcher()
            .getPlayerRenderer(player).getModel();
        ModelPart hand = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // roll is told whether the skin uses the slim arm model, along with the arm and the pose.
        boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
        ScopedFirstPersonAim.roll(stack, hand, arm, slim, scoped);
    }
}
