// Stand-in for Minecraft's RenderPipeline: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
