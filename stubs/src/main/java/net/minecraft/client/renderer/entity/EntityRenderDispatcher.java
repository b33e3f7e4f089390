// Stand-in for Minecraft's EntityRenderDispatcher: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
