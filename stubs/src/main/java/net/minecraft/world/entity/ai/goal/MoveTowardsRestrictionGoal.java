// Stand-in for Minecraft's MoveTowardsRestrictionGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class MoveTowardsRestrictionGoal {
}
