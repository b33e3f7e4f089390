// Stand-in for Blaze3D's RenderSystem: only the members Fenvilia uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

/** Global render state: the device, shared samplers and the current projection. */
public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static GpuBufferSlice projectionMatrix;
    private static ProjectionType projectionType;

    public static GpuDevice getDevice() {
        // Never null here; Blaze3D throws before the device is initialized.
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {
        projectionMatrix = matrix;
        projectionType = type;
    }
}
