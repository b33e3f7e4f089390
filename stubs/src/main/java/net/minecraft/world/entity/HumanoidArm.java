// Stand-in for Minecraft's HumanoidArm: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class HumanoidArm {
}
