// Stand-in for Minecraft's GpuTextureView: only the members Fenvilia uses.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
}
