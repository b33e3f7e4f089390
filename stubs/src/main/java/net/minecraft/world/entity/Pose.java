// Stand-in for Minecraft's Pose: only the members Fenvilia uses.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, CROUCHING
}
