// Stand-in for Minecraft's BreedGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class BreedGoal {
}
