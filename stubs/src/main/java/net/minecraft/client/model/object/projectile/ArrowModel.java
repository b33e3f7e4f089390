// Stand-in for Minecraft's ArrowModel: only the members Fenvilia uses.
package net.minecraft.client.model.object.projectile;

public class ArrowModel extends net.minecraft.client.model.EntityModel<net.minecraft.client.renderer.entity.state.ArrowRenderState> {
}
