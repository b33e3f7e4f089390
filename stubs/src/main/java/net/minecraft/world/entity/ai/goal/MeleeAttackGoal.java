// Stand-in for Minecraft's MeleeAttackGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal {
}
