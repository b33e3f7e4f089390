// Stand-in for Blaze3D's ColorTargetState: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

/** The colour target's blending and written channels (a 4-bit RGBA mask). */
public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
}
