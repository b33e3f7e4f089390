// Stand-in for Minecraft's FogRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.fog;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

/** Works out the frame's fog and keeps it in a buffer per mode. */
public class FogRenderer implements AutoCloseable {
    private FogData current = new FogData();

    /** Fog ending at the render distance (in chunks); no environmental fog in the stand-in. */
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker delta, float darkening, ClientLevel level) {
        FogData data = new FogData();
        data.renderDistanceEnd = renderDistance * 16F;
        data.renderDistanceStart = data.renderDistanceEnd * 0.9F;
        data.environmentalEnd = data.renderDistanceEnd;
        return data;
    }

    public void updateBuffer(FogData data) {
        current = data;
    }

    public GpuBufferSlice getBuffer(FogMode mode) {
        return new GpuBufferSlice(mode.ordinal() * 48L, 48L);
    }

    public void endFrame() {
    }

    @Override
    public void close() {
    }

    /** Which fog a pass uses. */
    public enum FogMode {
        NONE, WORLD
    }
}
