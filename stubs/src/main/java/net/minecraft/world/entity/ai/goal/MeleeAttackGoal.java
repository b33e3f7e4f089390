// Stand-in for Minecraft's MeleeAttackGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Walks the mob to its living target and hits it when in reach, once each attack interval. */
public class MeleeAttackGoal extends Goal {
    protected final net.minecraft.world.entity.Mob mob;
    private final double speed;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(net.minecraft.world.entity.Mob mob, double speed, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speed = speed;
        // This stub never reads followingTargetEvenIfNotSeen; in Minecraft, when it is false, the
        // goal ends once navigation is done.
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        net.minecraft.world.entity.LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    @Override
    public void tick() {
        net.minecraft.world.entity.LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        mob.getNavigation().moveTo(target, speed);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(target);
    }

    @Override
    public void start() {
        ticksUntilNextAttack = 0;
    }

    /** Hits the target once the interval is over, when it is in the mob's reach and seen. */
    protected void checkAndPerformAttack(net.minecraft.world.entity.LivingEntity target) {
        if (ticksUntilNextAttack > 0 || !isWithinMeleeAttackRange(target) || !mob.hasLineOfSight(target)
                || !(mob.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        ticksUntilNextAttack = getAttackInterval();
        mob.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        mob.doHurtTarget(level, target);
    }

    /** The mob's reach: its box widened by a little under a block on each side. */
    private boolean isWithinMeleeAttackRange(net.minecraft.world.entity.LivingEntity target) {
        return mob.getBoundingBox().inflate(Math.sqrt(2.04) - 0.6, 0.0, Math.sqrt(2.04) - 0.6).intersects(target.getBoundingBox());
    }

    /** Ticks between two hits. */
    protected int getAttackInterval() {
        return 20;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
