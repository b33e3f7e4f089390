// Stand-in for Minecraft's TextureSetup: only the members Fenvilia uses.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuTextureView;

/** The textures bound for a GUI element. */
public record TextureSetup(GpuTextureView texture0, GpuTextureView texture1, GpuTextureView texture2) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null, null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }
}
