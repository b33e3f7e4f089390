// Stand-in for Minecraft's FollowOwnerGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class FollowOwnerGoal {
}
