// Stand-in for Minecraft's MultiBufferSource: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class MultiBufferSource {
    public static class BufferSource {
    }
}
