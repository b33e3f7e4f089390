// Stand-in for Minecraft's TargetGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal.target;

/** A goal that picks the mob's target; it keeps it while the target is alive. */
public abstract class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
    /** How far the mob looks for a target: its follow range. */
    protected double getFollowDistance() {
        return mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
    }
    protected final net.minecraft.world.entity.Mob mob;
    protected final boolean mustSee;

    public TargetGoal(net.minecraft.world.entity.Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    @Override
    public boolean canContinueToUse() {
        net.minecraft.world.entity.LivingEntity target = mob.getTarget();
        // Minecraft also drops a target that is beyond follow range or unseen.
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }
}
