/*
 * Exposes private parts of GameRenderer to outside code: the window and options extraction steps,
 * the hurt and view bobbing steps, the lightmap and the lightmap render state extractor. Each
 * method maps directly to the named member and adds no logic.
 */
package net.fenvilia.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface FoldGameRendererAccess {
    @Invoker("extractWindow")
    void fenvilia$window();

    @Invoker("extractOptions")
    void fenvilia$options();

    /**
     * Both bobbing invokers take the camera render state and apply their transform to the given
     * pose stack.
     */
    @Invoker("bobHurt")
    void fenvilia$hurt(CameraRenderState state, PoseStack pose);

    @Invoker("bobView")
    void fenvilia$bob(CameraRenderState state, PoseStack pose);

    @Accessor("lightmap")
    Lightmap fenvilia$lightmap();

    @Accessor("lightmapRenderStateExtractor")
    LightmapRenderStateExtractor fenvilia$lightmapExtractor();
}
