// Stand-in for Minecraft's LevelRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

/** What one frame of the level is drawn from, with NeoForge's keyed custom render data. */
public class LevelRenderState {
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();
    public final net.minecraft.client.renderer.chunk.ChunkSectionsToRender chunkSectionsToRender =
            new net.minecraft.client.renderer.chunk.ChunkSectionsToRender();
    public final net.minecraft.client.renderer.state.level.CameraRenderState cameraRenderState =
            new net.minecraft.client.renderer.state.level.CameraRenderState();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderDataOrDefault(ContextKey<T> key, T fallback) {
        return renderData.containsKey(key) ? (T) renderData.get(key) : fallback;
    }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        renderData.put(key, value);
    }
}
