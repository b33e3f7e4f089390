// Stand-in for Minecraft's TargetingConditions: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.targeting;

/** Which entities a looker may pick as a target: alive, not itself, within a range (0 = any). */
public class TargetingConditions {
    private final double range;

    private TargetingConditions(double range) {
        this.range = range;
    }

    /** Conditions for picking a combat target. */
    public static TargetingConditions forCombat() {
        return new TargetingConditions(0);
    }

    public TargetingConditions range(double range) {
        return new TargetingConditions(range);
    }

    public boolean test(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity looker,
                        net.minecraft.world.entity.LivingEntity target) {
        // Minecraft's combat test also checks line of sight, teams and canAttack.
        if (target == looker || !target.isAlive()) return false;
        if (range <= 0 || looker == null) return true;
        // The range shrinks with how visible the target is to the looker (at least 2 blocks).
        double reach = Math.max(range * target.getVisibilityPercent(looker), 2.0);
        return looker.distanceToSqr(target) <= reach * reach;
    }
}
