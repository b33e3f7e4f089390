// Stand-in for Minecraft's PositionMoveRotation: only the members Fenvilia uses.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** A position, velocity and rotation to set an entity to. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
