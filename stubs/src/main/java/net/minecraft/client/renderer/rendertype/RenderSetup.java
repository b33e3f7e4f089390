// Stand-in for Minecraft's RenderSetup: only the members Fenvilia uses.
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

/** A render type's pipeline and bound textures. */
public class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;

    private RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures) {
        this.pipeline = pipeline;
        this.textures = Map.copyOf(textures);
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public Map<String, Identifier> textures() {
        return textures;
    }

    public static class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();

        Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        private boolean lightmap;

        private boolean overlay;
        private boolean sortOnUpload;

        /** Sorts translucent quads back to front when uploaded. */
        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        /** Binds the overlay texture, for the hurt and white flashes. */
        public Builder useOverlay() {
            overlay = true;
            return this;
        }

        /** Binds the light map, for geometry lit by world light. */
        public Builder useLightmap() {
            lightmap = true;
            return this;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        /**
         * The lightmap, overlay and sort flags are dropped here; Minecraft's setup keeps them.
         */
        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, textures);
        }
    }
}
