// Stand-in for Minecraft's GpuSampler: only the members Fenvilia uses.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
