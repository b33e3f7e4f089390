// Stand-in for Minecraft's Pose: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Pose {
}
