// Stand-in for Minecraft's ColorTargetState: only the members Fenvilia uses.
package com.mojang.blaze3d.pipeline;

public class ColorTargetState {
}
