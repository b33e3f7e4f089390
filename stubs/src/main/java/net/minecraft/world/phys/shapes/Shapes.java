// Stand-in for Minecraft's Shapes: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
