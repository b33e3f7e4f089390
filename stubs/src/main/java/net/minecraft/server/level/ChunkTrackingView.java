// Stand-in for Minecraft's ChunkTrackingView: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ChunkTrackingView {
    public static class Positioned {
    }
}
