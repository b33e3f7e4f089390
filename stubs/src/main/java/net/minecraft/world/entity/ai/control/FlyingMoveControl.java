// Stand-in for Minecraft's FlyingMoveControl: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
