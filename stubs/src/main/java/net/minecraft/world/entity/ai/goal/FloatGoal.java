// Stand-in for Minecraft's FloatGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
}
