// Stand-in for Minecraft's RenderSystem: only the members Fenvilia uses.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
