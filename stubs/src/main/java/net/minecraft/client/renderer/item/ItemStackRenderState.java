// Stand-in for Minecraft's ItemStackRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
