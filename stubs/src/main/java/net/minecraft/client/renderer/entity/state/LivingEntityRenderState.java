// Stand-in for Minecraft's LivingEntityRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends net.minecraft.client.renderer.entity.state.EntityRenderState {
}
