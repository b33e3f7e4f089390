// Stand-in for Minecraft's MeleeAttackGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Walks the mob to its living target. */
public class MeleeAttackGoal extends Goal {
    protected final net.minecraft.world.entity.Mob mob;
    private final double speed;
    private final boolean followingTargetEvenIfNotSeen;

    public MeleeAttackGoal(net.minecraft.world.entity.Mob mob, double speed, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speed = speed;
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
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
