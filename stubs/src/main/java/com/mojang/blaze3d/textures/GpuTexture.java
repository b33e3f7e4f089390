// Stand-in for Minecraft's GpuTexture: only the members Fenvilia uses.
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
