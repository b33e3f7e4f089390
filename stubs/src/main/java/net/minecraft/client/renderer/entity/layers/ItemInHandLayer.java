// Stand-in for Minecraft's ItemInHandLayer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<S extends net.minecraft.client.renderer.entity.state.ArmedEntityRenderState, M extends net.minecraft.client.model.EntityModel<S>> extends net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> {
}
