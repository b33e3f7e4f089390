// Stand-in for Minecraft's VoxelShape: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
