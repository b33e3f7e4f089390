// Stand-in for Minecraft's DynamicTexture: only the members Fenvilia uses.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;

/** A texture made from an image in memory. */
public class DynamicTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        // Leaves the view null, unlike Minecraft, which makes one.
        this.texture = new GpuTexture(label.get(), pixels.getWidth(), pixels.getHeight());
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
