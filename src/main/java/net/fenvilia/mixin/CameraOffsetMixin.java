/*
 * After the camera aligns with its entity in first person, it is moved by the offset
 * CameraOffsetAbility gives for that entity. The move is cut short at the first visual block shape
 * between the eye and the target.
 */
package net.fenvilia.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.ability.movement.CameraOffsetAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
abstract class CameraOffsetMixin {

    /**
     * The followed entity and the camera position that vanilla has just computed; the offset
     * starts from this position.
     */
    @Shadow private Entity entity;

    @Shadow private Vec3 position;

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void fenvilia$offset(float partialTick, CallbackInfo ci) {
        // Third-person views and a camera without an entity keep the position vanilla set.
        if (entity == null || !Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
        Vec3 offset = CameraOffsetAbility.offset(entity, partialTick);
        // A zero offset returns early and skips the raycast.
        if (offset.equals(Vec3.ZERO)) return;
        Vec3 target = position.add(offset);
        // The clip ignores fluids. When nothing is hit, the hit location is the target itself, so
        // the full offset applies.
        BlockHitResult hit = entity.level().clip(new ClipContext(
                position, target, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
        setPosition(hit.getLocation());
    }

}
