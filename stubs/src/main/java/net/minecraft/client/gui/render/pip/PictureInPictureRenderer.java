// Stand-in for Minecraft's PictureInPictureRenderer: only the members Fenvilia uses.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Draws one kind of picture-in-picture state into a texture. */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public abstract Class<T> getRenderStateClass();

    protected abstract void renderToTexture(T state, PoseStack pose);

    protected abstract String getTextureLabel();

    /** Where the pose is moved vertically before drawing, in pixels of the texture. */
    protected float getTranslateY(int height, int guiScale) {
        return height / 2F;
    }

    @Override
    public void close() {
    }
}
