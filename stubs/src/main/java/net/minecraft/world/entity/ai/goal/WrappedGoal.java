// Stand-in for Minecraft's WrappedGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
}
