// Stand-in for Blaze3D's RenderTarget: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A framebuffer's size and colour texture; holds no GPU memory. */
public class RenderTarget {
    public int width;
    public int height;
    private final String label;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;

    public RenderTarget(String label, int width, int height) {
        this.label = label;
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTexture = new GpuTexture(label, width, height);
        this.colorTextureView = new GpuTextureView(colorTexture);
    }

    /**
     * Only drops the references here; Blaze3D's RenderTarget also closes the GPU textures.
     */
    public void destroyBuffers() {
        colorTexture = null;
        colorTextureView = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }
}
