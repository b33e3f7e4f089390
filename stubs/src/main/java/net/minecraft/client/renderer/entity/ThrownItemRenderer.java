// Stand-in for Minecraft's ThrownItemRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;

/** Draws a thrown projectile as its item. */
public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.renderer.entity.EntityRenderer<T, net.minecraft.client.renderer.entity.state.ThrownItemRenderState> {
    /**
     * Fills no item and draws nothing, unlike Minecraft, which draws the item facing the camera.
     */
    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ThrownItemRenderState createRenderState() {
        return new ThrownItemRenderState();
    }
}
