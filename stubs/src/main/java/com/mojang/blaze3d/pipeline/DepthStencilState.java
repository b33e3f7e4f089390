// Stand-in for Minecraft's DepthStencilState: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

public class DepthStencilState {
}
