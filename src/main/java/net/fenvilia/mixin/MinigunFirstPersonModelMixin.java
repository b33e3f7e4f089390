/*
 * Wraps the player model's animation setup. On first-person passes of the player animation
 * library, it moves and hides both arms while the minigun view is active, and it lets GunAimView
 * skin the model. GunAimView.restoreSkin runs before the original setup on every call, so each
 * frame starts from the restored skin before skin is applied again.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.fenvilia.client.GunAimView;
import net.fenvilia.client.MinigunView;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PlayerModel.class)
abstract class MinigunFirstPersonModelMixin {
    @WrapMethod(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V")
    private void fenvilia$minigunView(AvatarRenderState state, Operation<Void> original) {
        GunAimView.restoreSkin();
        original.call(state);
        // Third-person passes, and render states without the animation accessor, keep the original
        // setup with neither the arm offsets nor the skinning.
        if (!(state instanceof IAvatarAnimationState animated) || !animated.playerAnimLib$isFirstPersonPass())
            return;
        PlayerModel model = (PlayerModel) (Object) this;
        if (MinigunView.active()) {
            model.rightArm.x += 2.0F;
            model.leftArm.x += 2.0F;
            model.rightArm.y -= 12.0F;
            model.leftArm.y -= 12.0F;
            model.rightArm.z -= 16.0F;
            model.leftArm.z -= 16.0F;
            model.rightArm.visible = false;
            model.leftArm.visible = false;
        }
        // Skinning runs on every first-person pass, whether or not the minigun view is active.
        GunAimView.skin(model);
    }
}
