// Stand-in for Minecraft's EntityRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T extends net.minecraft.world.entity.Entity, S extends net.minecraft.client.renderer.entity.state.EntityRenderState> {
}
