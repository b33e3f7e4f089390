// Stand-in for Minecraft's TargetingConditions: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
