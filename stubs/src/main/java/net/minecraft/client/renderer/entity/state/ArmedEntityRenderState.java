// Stand-in for Minecraft's ArmedEntityRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState {
}
