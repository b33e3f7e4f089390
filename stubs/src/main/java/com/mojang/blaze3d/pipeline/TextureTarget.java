// Stand-in for Minecraft's TextureTarget: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends com.mojang.blaze3d.pipeline.RenderTarget {
}
