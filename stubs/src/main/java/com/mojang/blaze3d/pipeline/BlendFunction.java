// Stand-in for Minecraft's BlendFunction: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

public class BlendFunction {
}
