// Stand-in for NeoForge's ExtractLevelRenderStateEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.LevelRenderState;

/** Posted while the level's render state is filled for a frame. */
public class ExtractLevelRenderStateEvent {
    private final ClientLevel level;
    private final Camera camera;
    private final Frustum frustum;
    private final DeltaTracker deltaTracker;
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(ClientLevel level, Camera camera, Frustum frustum, DeltaTracker deltaTracker, LevelRenderState renderState) {
        this.level = level;
        this.camera = camera;
        this.frustum = frustum;
        this.deltaTracker = deltaTracker;
        this.renderState = renderState;
    }

    public ClientLevel getLevel() { return level; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public LevelRenderState getRenderState() { return renderState; }
}
