// Stand-in for Minecraft's MoveControl: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
