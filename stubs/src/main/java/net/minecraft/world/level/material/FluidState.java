// Stand-in for Minecraft's FluidState: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class FluidState {
}
