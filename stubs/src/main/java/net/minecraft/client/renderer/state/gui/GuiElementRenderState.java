// Stand-in for Minecraft's GuiElementRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** A GUI element queued for drawing: its pipeline, textures, vertices and clip. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();

    TextureSetup textureSetup();

    void buildVertices(VertexConsumer consumer);

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
