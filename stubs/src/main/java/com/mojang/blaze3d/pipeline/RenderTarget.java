// Stand-in for Minecraft's RenderTarget: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
