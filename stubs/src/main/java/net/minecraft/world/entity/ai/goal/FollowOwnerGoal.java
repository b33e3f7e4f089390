// Stand-in for Minecraft's FollowOwnerGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Walks a tame animal to its owner once it is farther than the start distance, until it is within the stop distance. */
public class FollowOwnerGoal extends Goal {
    private final net.minecraft.world.entity.TamableAnimal mob;
    private final double speed;
    private final float startDistance;
    private final float stopDistance;

    public FollowOwnerGoal(net.minecraft.world.entity.TamableAnimal mob, double speed, float startDistance, float stopDistance) {
        this.mob = mob;
        this.speed = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        net.minecraft.world.entity.LivingEntity owner = mob.getOwner();
        return owner != null && owner.isAlive() && !mob.isOrderedToSit()
                && mob.distanceToSqr(owner) >= (double) startDistance * startDistance;
    }

    @Override
    public boolean canContinueToUse() {
        net.minecraft.world.entity.LivingEntity owner = mob.getOwner();
        return owner != null && owner.isAlive() && !mob.isOrderedToSit()
                && mob.distanceToSqr(owner) > (double) stopDistance * stopDistance;
    }

    @Override
    public void tick() {
        net.minecraft.world.entity.LivingEntity owner = mob.getOwner();
        if (owner == null) return;
        mob.getLookControl().setLookAt(owner, 10.0F, 40.0F);
        // The path is set anew every tick in this stub; Minecraft's goal repaths only every 10
        // ticks.
        if (mob.shouldTryTeleportToOwner()) mob.tryToTeleportToOwner();
        else mob.getNavigation().moveTo(owner, speed);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
