// Stand-in for Minecraft's RedstoneWireEvaluator: only the members Fenvilia uses.
package net.minecraft.world.level.redstone;

public class RedstoneWireEvaluator {
}
