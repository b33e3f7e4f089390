// Stand-in for Minecraft's AvoidEntityGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal {
}
