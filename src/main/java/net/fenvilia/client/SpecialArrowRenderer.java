/*
 * Renders SpecialArrow entities by copying rotation, shake, the prepared visual, blink state and
 * cable data into a State during extraction, then drawing from that state. Grapple arrows also
 * fill a GrappleHookRenderState for Palladium's grapple renderer, which draws the arrow_cable beam
 * to the owner. Arrows flagged bodyVisual skip the arrow model and draw only the cable.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.projectile.ArrowModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.weapon.SpecialArrow;
import net.threetag.palladium.client.renderer.entity.GrappleHookRenderer;
import net.threetag.palladium.client.renderer.entity.state.GrappleHookRenderState;

/** Renders special arrows and, for grapple arrows, the cable back to the owner. */
public final class SpecialArrowRenderer extends EntityRenderer<SpecialArrow, SpecialArrowRenderer.State> {
    public static final class State extends ArrowRenderState {
        /**
         * visual and blink feed ArrowVisuals.submit; bodyVisual suppresses the model; cable is
         * reused across frames and only refreshed while showCable is true.
         */
        public ArrowVisuals.Prepared visual; public boolean bodyVisual; public boolean blink;
        public boolean showCable; public final GrappleHookRenderState cable = new GrappleHookRenderState();
    }

    private final ArrowModel model; private final GrappleHookRenderer cableRenderer;
    public SpecialArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        model = new ArrowModel(context.bakeLayer(ModelLayers.ARROW));
        cableRenderer = new GrappleHookRenderer(context);
    }

    @Override public State createRenderState() { return new State(); }

    @Override protected boolean affectedByCulling(SpecialArrow arrow) {
        // Grapple arrows are never culled; all other arrows keep vanilla culling.
        return !arrow.payload().kind().equals("grapple") && super.affectedByCulling(arrow);
    }

    @Override public void extractRenderState(SpecialArrow arrow, State state, float partialTicks) {
        super.extractRenderState(arrow, state, partialTicks);
        state.yRot = arrow.getYRot(partialTicks); state.xRot = arrow.getXRot(partialTicks); state.shake = (float) arrow.shakeTime - partialTicks;
        // The visual from the previous extraction is passed in, and the returned value replaces
        // it.
        state.visual = ArrowVisuals.prepare(arrow.profile().visual(), arrow, state.visual);
        state.bodyVisual = arrow.bodyVisual();
        // Blinking is decided from the arrow's detonation time and the level's current game time.
        state.blink = ArrowVisuals.blinking(arrow.detonateAt(), arrow.level().getGameTime());
        // The cable is shown for a non-channelling grapple whose living owner is within 64 blocks.
        state.showCable = arrow.payload().kind().equals("grapple") && !arrow.channeling() && arrow.getOwner() instanceof LivingEntity owner
            && owner.isAlive() && owner.distanceToSqr(arrow) <= 64D * 64D;
        if (state.showCable) {
            // The cast holds because showCable is true only when the owner is a LivingEntity.
            state.cable.owner = (LivingEntity) arrow.getOwner(); state.cable.beamRendererId = Identifier.parse("fenvilia:arrow_cable");
            // The cable starts at the arrow's interpolated render position and uses the arrow's
            // light.
            state.cable.partialTick = partialTicks; state.cable.x = state.x; state.cable.y = state.y; state.cable.z = state.z;
            state.cable.lightCoords = state.lightCoords;
        }
    }

    @Override public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.showCable) cableRenderer.submit(state.cable, poses, collector, camera);
        // Arrows with a body visual submit nothing beyond the cable.
        if (state.bodyVisual) return;
        poses.pushPose();
        // Yaw offset by 90 degrees about Y, then pitch about Z, turn the arrow model along the
        // arrow's heading.
        poses.mulPose(Axis.YP.rotationDegrees(state.yRot - 90.0F));
        poses.mulPose(Axis.ZP.rotationDegrees(state.xRot));
        ArrowVisuals.submit(state.visual, model, state, poses, collector, state.lightCoords, state.outlineColor, state.blink);
        poses.popPose();
        // Runs after popPose, so the base renderer draws with the unrotated pose.
        super.submit(state, poses, collector, camera);
    }
}
