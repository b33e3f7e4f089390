// Stand-in for Blaze3D's TextureTarget: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends com.mojang.blaze3d.pipeline.RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        // useDepth is ignored here; Blaze3D then also creates a depth texture.
        super(label, width, height);
    }
}
