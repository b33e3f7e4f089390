// Stand-in for Minecraft's EntityModel: only the members Fenvilia uses.
package net.minecraft.client.model;

public class EntityModel<T extends net.minecraft.client.renderer.entity.state.EntityRenderState> extends net.minecraft.client.model.Model<T> {
}
