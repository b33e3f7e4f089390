// Stand-in for Minecraft's ThrownItemRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.renderer.entity.EntityRenderer<T, net.minecraft.client.renderer.entity.state.ThrownItemRenderState> {
}
