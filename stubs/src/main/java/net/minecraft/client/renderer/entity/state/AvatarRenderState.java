// Stand-in for Minecraft's AvatarRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends net.minecraft.client.renderer.entity.state.HumanoidRenderState {
}
