// Stand-in for Minecraft's ArrowRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

public class ArrowRenderState extends net.minecraft.client.renderer.entity.state.EntityRenderState {
    public float xRot;
    public float yRot;
    public float shake;
}
