/*
 * During render-state extraction, the client's own player is shifted by DistanceLoop's current
 * extraction shift. Every other entity keeps the position vanilla extracted.
 */
package net.fenvilia.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.client.DistanceLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
abstract class DistanceAvatarViewMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void fenvilia$localAvatar(Entity entity, EntityRenderState state, float partial, CallbackInfo ci) {
        // Only the entity that is the local player object is shifted.
        if (entity == Minecraft.getInstance().player) {
            Vec3 shift = DistanceLoop.extractionShift();
            // This runs at TAIL, so the shift adds to the coordinates vanilla already wrote into
            // the state.
            state.x += shift.x;
            state.y += shift.y;
            state.z += shift.z;
        }
    }
}
