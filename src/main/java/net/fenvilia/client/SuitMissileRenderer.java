/*
 * Renders a thrown-item projectile as its own item model, scaled to 0.55 and turned so the model's
 * +Y axis points along the direction of travel. Each frame, extractRenderState copies the travel
 * rotation and the item into a reusable State, and submit then draws from that State alone,
 * without touching the entity.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SuitMissileRenderer<T extends ThrowableItemProjectile> extends EntityRenderer<T, SuitMissileRenderer.State> {
    private final ItemModelResolver items;

    public SuitMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T missile, State state, float partial) {
        super.extractRenderState(missile, state, partial);
        Vec3 p = missile.getDeltaMovement();
        // A projectile that is almost still (squared speed at or below 1e-6) has no usable
        // velocity, so its look vector is tried instead.
        if (p.lengthSqr() <= 1.0E-6) p = missile.getViewVector(partial);
        // If both vectors are near zero, the rotation left in the state from an earlier frame is
        // kept. Otherwise rotationTo builds the shortest rotation that carries +Y onto the
        // normalized travel vector.
        if (p.lengthSqr() > 1.0E-6) state.direction.rotationTo(new Vector3f(0, 1, 0),
                new Vector3f((float) p.x, (float) p.y, (float) p.z).normalize());
        this.items.updateForNonLiving(state.item, missile.getItem(),
                ItemDisplayContext.NONE, missile);
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        // The push and pop keep the rotation and scale confined to the item, so the later
        // super.submit call receives the pose unchanged.
        pose.pushPose();
        pose.mulPose(s.direction);
        pose.scale(0.55F, 0.55F, 0.55F);
        s.item.submit(pose, out, s.lightCoords,
                OverlayTexture.NO_OVERLAY, s.outlineColor);
        pose.popPose();
        super.submit(s, pose, out, camera);
    }

    public static final class State extends ThrownItemRenderState {
        /**
         * This field is only written when a usable direction exists; otherwise it keeps its
         * previous value.
         */
        final Quaternionf direction = new Quaternionf();
    }
}
