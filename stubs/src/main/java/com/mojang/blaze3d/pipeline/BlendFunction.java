// Stand-in for Blaze3D's BlendFunction: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

/** How a pipeline blends its output into the target. */
public record BlendFunction(String name) {
    /**
     * Only a name here; Blaze3D's constants carry source and destination blend factors.
     */
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
