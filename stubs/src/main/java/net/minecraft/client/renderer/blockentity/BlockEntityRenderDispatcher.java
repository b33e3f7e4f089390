// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members Fenvilia uses.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
