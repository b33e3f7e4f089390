// Stand-in for Minecraft's BooleanOp: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
