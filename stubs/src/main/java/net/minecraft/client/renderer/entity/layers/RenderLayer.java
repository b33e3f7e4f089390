// Stand-in for Minecraft's RenderLayer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<S extends net.minecraft.client.renderer.entity.state.EntityRenderState, M extends net.minecraft.client.model.EntityModel<? super S>> {
}
