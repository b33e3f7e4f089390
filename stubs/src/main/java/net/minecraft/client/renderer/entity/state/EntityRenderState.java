// Stand-in for Minecraft's EntityRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
