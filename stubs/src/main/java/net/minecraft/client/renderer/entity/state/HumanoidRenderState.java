// Stand-in for Minecraft's HumanoidRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends net.minecraft.client.renderer.entity.state.ArmedEntityRenderState {
}
