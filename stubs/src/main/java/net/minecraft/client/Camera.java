// Stand-in for Minecraft's Camera: only the members Fenvilia uses.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: where it is, which way it faces and which entity it follows. */
public class Camera {
    private final Vector3f up = new Vector3f(0F, 1F, 0F);
    private final Vector3f left = new Vector3f(-1F, 0F, 0F);
    /** Bit 0: view matrix stale, bit 1: projection-related properties stale. */
    private int matrixPropertiesDirty = 0b11;
    private net.minecraft.client.renderer.culling.Frustum cullFrustum;

    /** The frustum the level is culled against, or null before the first frame. */
    public net.minecraft.client.renderer.culling.Frustum getCullFrustum() {
        return cullFrustum;
    }

    /** Follows {@code entity} and moves to its eyes at the partial tick. */
    public void update(Entity entity, float partialTick) {
        this.entity = entity;
        alignWithEntity(partialTick);
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    /** Puts the camera at the followed entity's eyes at the partial tick, turned as the entity looks. */
    private void alignWithEntity(float partialTick) {
        if (entity == null) return;
        Vec3 feet = entity.getPosition(partialTick);
        setPosition(new Vec3(feet.x, feet.y + entity.getEyeHeight(), feet.z));
        float yaw = entity.getViewYRot(partialTick);
        float pitch = entity.getXRot();
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), (float) -Math.toRadians(pitch), 0.0F);
        forwards.set(0F, 0F, -1F).rotate(rotation);
        up.set(0F, 1F, 0F).rotate(rotation);
        left.set(-1F, 0F, 0F).rotate(rotation);
        matrixPropertiesDirty |= 0b11;
    }
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0F, 0F, -1F);
    private Entity entity;
    /**
     * Never set in this stub, so always false; Minecraft's camera detaches for the third-person
     * views.
     */
    private boolean detached;

    private int ticks;

    /** Follows the entity from now on. */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /** Moves to the followed entity's eyes and turns to its look for the frame. */
    public void update(net.minecraft.client.DeltaTracker delta) {
        if (entity == null) return;
        float partial = delta.getGameTimeDeltaPartialTick(true);
        position = entity.getEyePosition(partial);
        rotation.rotationYXZ((float) Math.toRadians(180F - entity.getYRot(partial)), (float) Math.toRadians(-entity.getXRot(partial)), 0F);
        forwards.set(0F, 0F, -1F).rotate(rotation);
    }

    public void tick() {
        ticks++;
    }

    /** Writes the camera's position and rotation into the frame's camera state. */
    public void extractRenderState(net.minecraft.client.renderer.state.level.CameraRenderState state, float partialTick) {
        state.pos = position;
        state.viewRotationMatrix.rotation(new Quaternionf(rotation).conjugate());
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f forwardVector() {
        return forwards;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }
}
