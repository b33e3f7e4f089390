// Stand-in for Blaze3D's CrossFrameResourcePool: only the members Fenvilia uses.
package com.mojang.blaze3d.resource;

/** Render targets reused across frames, freed after some frames unused. */
public class CrossFrameResourcePool implements AutoCloseable {
    private final int framesToKeep;
    private long frame;

    public CrossFrameResourcePool(int framesToKeep) {
        this.framesToKeep = framesToKeep;
    }

    public void endFrame() {
        // Frees nothing, unlike Blaze3D.
        frame++;
    }

    @Override
    public void close() {
    }
}
