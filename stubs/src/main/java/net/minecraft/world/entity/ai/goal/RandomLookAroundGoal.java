// Stand-in for Minecraft's RandomLookAroundGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal {
}
