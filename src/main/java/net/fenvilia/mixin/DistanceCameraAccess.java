/*
 * Exposes Camera's setPosition and its cullFrustum field, so code outside the camera can move it
 * and read the frustum it culls with.
 */
package net.fenvilia.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface DistanceCameraAccess {

    @Invoker("setPosition")
    void fenvilia$position(Vec3 position);

    @Accessor("cullFrustum")
    Frustum fenvilia$frustum();
}
