// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal {
}
