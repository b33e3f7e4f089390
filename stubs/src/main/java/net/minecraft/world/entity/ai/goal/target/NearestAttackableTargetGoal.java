// Stand-in for Minecraft's NearestAttackableTargetGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

/** Targets the nearest entity of a type within the mob's follow range. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected LivingEntity target;
    protected final TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        super(mob, mustSee);
        this.targetType = targetType;
        // No TARGET flag is set here, unlike Minecraft.
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance());
    }

    protected AABB getTargetSearchArea(double range) {
        return mob.getBoundingBox().inflate(range, 4.0, range);
    }

    /** Picks the nearest entity of the target type that the conditions accept. */
    protected void findTarget() {
        target = null;
        if (!(mob.level() instanceof ServerLevel level)) return;
        target = level.getNearestEntity(level.getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()), e -> true),
                targetConditions, mob, mob.getX(), mob.getEyeY(), mob.getZ());
    }

    @Override
    public boolean canUse() {
        findTarget();
        return target != null;
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }
}
