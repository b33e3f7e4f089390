// Stand-in for Minecraft's PositionMoveRotation: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class PositionMoveRotation {
}
