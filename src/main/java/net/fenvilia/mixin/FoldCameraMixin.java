/*
 * Implements FoldViews.CameraTransform so the camera can be moved to a destination with a given
 * orientation. fenvilia$transform sets the position, copies the rotation, rebuilds the forward, up
 * and left vectors, marks cached matrix state dirty, and builds a new culling frustum for the new
 * view.
 */
package net.fenvilia.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.client.FoldViews;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Camera.class)
public abstract class FoldCameraMixin implements FoldViews.CameraTransform {
    @Shadow
    private int matrixPropertiesDirty;
    @Shadow
    @Final
    private Quaternionf rotation;
    @Shadow
    @Final
    private Vector3f forwards;
    @Shadow
    @Final
    private Vector3f up;
    @Shadow
    @Final
    private Vector3f left;
    @Shadow
    private Frustum cullFrustum;

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Override
    public void fenvilia$transform(Vec3 destination, Quaternionf source, Matrix4f projection) {
        setPosition(destination);
        rotation.set(source);
        // Each basis vector is rebuilt from its canonical direction (forward -Z, up +Y, left -X)
        // rotated by the source quaternion.
        forwards.set(0, 0, -1).rotate(source);
        up.set(0, 1, 0).rotate(source);
        left.set(-1, 0, 0).rotate(source);
        // ORs in the two lowest dirty bits and leaves any other set bits intact.
        matrixPropertiesDirty |= 0b11;
        // The view matrix uses the conjugate of the rotation, which is its inverse for a unit
        // quaternion. The frustum is then prepared at the destination, so culling is measured from
        // the new position.
        cullFrustum = new Frustum(new Matrix4f().rotation(new Quaternionf(source).conjugate()), projection);
        cullFrustum.prepare(destination.x, destination.y, destination.z);
    }
}
