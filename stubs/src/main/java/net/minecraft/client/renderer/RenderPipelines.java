// Stand-in for Minecraft's RenderPipelines: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public class RenderPipelines {
    public static final RenderPipeline GUI = named("pipeline/gui");
    public static final RenderPipeline GUI_TEXTURED = named("pipeline/gui_textured");
    public static final RenderPipeline DEBUG_QUADS = named("pipeline/debug_quads");
    public static final RenderPipeline ENTITY_TRANSLUCENT = named("pipeline/entity_translucent");
    public static final RenderPipeline EYES = named("pipeline/eyes");

    /**
     * Pipelines carry only a location here; Minecraft's also set shaders and vertex formats.
     */
    private static RenderPipeline named(String path) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace(path)).build();
    }
}
