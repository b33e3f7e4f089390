// Stand-in for Blaze3D's DepthStencilState: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/** How a pipeline tests and writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    /** Test less-or-equal and write depth, as most pipelines do. */
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
}
