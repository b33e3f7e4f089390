// Stand-in for Minecraft's LevelRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.SectionPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.ChunkPos;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Draws a level; keeps the level shown, the sections marked for rebuilding and the ready chunks. */
public class LevelRenderer implements ResourceManagerReloadListener, AutoCloseable {
    private final Set<Long> dirtySections = new HashSet<>();
    private final Set<Long> readyChunks = new HashSet<>();
    private ClientLevel level;
    private long frames;

    public LevelRenderer() {
    }

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entities, BlockEntityRenderDispatcher blockEntities,
                         RenderBuffers buffers, GameRenderState gameRenderState, FeatureRenderDispatcher features) {
    }

    /** Marks a section so its geometry is rebuilt before the next frame. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** Shows another level, or none; all cached geometry is dropped. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        dirtySections.clear();
        readyChunks.clear();
    }

    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        dirtySections.clear();
    }

    public void onChunkReadyToRender(ChunkPos pos) {
        readyChunks.add(pos.pack());
    }

    /** Picks the sections visible from the camera. */
    public void update(Camera camera) {
    }

    /**
     * Fills the frame's level render state: each entity's render state from its renderer, then
     * NeoForge's extract event with the level's render state.
     */
    public void extractLevel(DeltaTracker delta, Camera camera, float partialTick) {
        if (level == null) return;
        EntityRenderDispatcher entities = Minecraft.getInstance().getEntityRenderDispatcher();
        // Every entity is extracted here; Minecraft skips those outside the view frustum.
        for (net.minecraft.world.entity.Entity entity : level.entitiesForRendering()) entities.extractEntity(entity, partialTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent(level, camera,
                camera.getCullFrustum(), delta, Minecraft.getInstance().gameRenderer.getGameRenderState().levelRenderState));
    }

    /** Draws the frame; the stand-in only counts frames, and lets NeoForge's listeners submit their custom geometry. */
    public void renderLevel(CrossFrameResourcePool pool, DeltaTracker delta, boolean renderOutline, CameraRenderState camera,
                            Matrix4f viewRotation, GpuBufferSlice fog, Vector4f fogColor, boolean renderSky,
                            ChunkSectionsToRender sections) {
        frames++;
        var game = Minecraft.getInstance().gameRenderer;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent(
                game.getGameRenderState().levelRenderState, new com.mojang.blaze3d.vertex.PoseStack(), game.getFeatureRenderDispatcher().getSubmitNodeStorage()));
    }

    @Override
    public void close() {
        level = null;
    }
}
