// Stand-in for Minecraft's HumanoidArmorLayer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<S extends net.minecraft.client.renderer.entity.state.HumanoidRenderState, M extends net.minecraft.client.model.HumanoidModel<S>, A extends net.minecraft.client.model.HumanoidModel<S>> extends net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> {
}
