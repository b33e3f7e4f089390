// Stand-in for Blaze3D's RenderPipeline: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** A named shader pipeline description; nothing is compiled. */
public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<String> samplers;
    private final List<String> shaderDefines;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;
    private final boolean cull;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.samplers = List.copyOf(builder.samplers);
        this.shaderDefines = List.copyOf(builder.shaderDefines);
        this.depthStencilState = builder.depthStencilState;
        this.colorTargetState = builder.colorTargetState;
        this.cull = builder.cull;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder starting from this pipeline's settings. */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.location = location;
        builder.vertexShader = vertexShader;
        builder.fragmentShader = fragmentShader;
        builder.samplers.addAll(samplers);
        builder.shaderDefines.addAll(shaderDefines);
        builder.depthStencilState = depthStencilState;
        builder.colorTargetState = colorTargetState;
        builder.cull = cull;
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> samplers = new ArrayList<>();
        private final List<String> shaderDefines = new ArrayList<>();
        private DepthStencilState depthStencilState;
        private ColorTargetState colorTargetState;
        private boolean cull = true;

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(Identifier shader) { this.fragmentShader = shader; return this; }
        public Builder withSampler(String sampler) { samplers.add(sampler); return this; }
        public Builder withShaderDefine(String define) { shaderDefines.add(define); return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = state; return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }

        /**
         * Accepts a missing location or shader and leaves the field null, whereas Blaze3D's
         * builder throws IllegalStateException for them.
         */
        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
