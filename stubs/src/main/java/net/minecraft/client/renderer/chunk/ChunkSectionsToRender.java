// Stand-in for Minecraft's ChunkSectionsToRender: only the members Fenvilia uses.
package net.minecraft.client.renderer.chunk;

/** The compiled sections a frame draws; the stand-in holds none. */
public class ChunkSectionsToRender {
}
