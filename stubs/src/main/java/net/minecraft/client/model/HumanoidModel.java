// Stand-in for Minecraft's HumanoidModel: only the members Fenvilia uses.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.client.renderer.entity.state.HumanoidRenderState> extends net.minecraft.client.model.EntityModel<T> {
}
