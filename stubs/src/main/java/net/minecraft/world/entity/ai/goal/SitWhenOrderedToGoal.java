// Stand-in for Minecraft's SitWhenOrderedToGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class SitWhenOrderedToGoal {
}
