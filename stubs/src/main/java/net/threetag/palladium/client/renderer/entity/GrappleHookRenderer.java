// Stand-in for Palladium's GrappleHookRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.threetag.palladium.client.renderer.entity.state.GrappleHookRenderState;

/** Draws a grapple cable as a beam; the stand-in draws nothing. */
public class GrappleHookRenderer {
    public GrappleHookRenderer(EntityRendererProvider.Context context) {
    }

    public void submit(GrappleHookRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
