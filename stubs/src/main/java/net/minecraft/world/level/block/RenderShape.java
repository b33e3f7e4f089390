// Stand-in for Minecraft's RenderShape: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RenderShape {
}
