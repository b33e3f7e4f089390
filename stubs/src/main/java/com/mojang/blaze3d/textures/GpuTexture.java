// Stand-in for Blaze3D's GpuTexture: only the members Fenvilia uses.
package com.mojang.blaze3d.textures;

/** A texture's label and size; no GPU memory behind it. */
public class GpuTexture {
    private final String label;
    private final int width;
    private final int height;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /** Width of a mip level, halved per level and at least 1. */
    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    /** Height of a mip level, halved per level and at least 1. */
    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }
}
