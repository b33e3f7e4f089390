// Stand-in for Minecraft's ThrownItemRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

public class ThrownItemRenderState extends net.minecraft.client.renderer.entity.state.EntityRenderState {
    public final net.minecraft.client.renderer.item.ItemStackRenderState item = new net.minecraft.client.renderer.item.ItemStackRenderState();
}
