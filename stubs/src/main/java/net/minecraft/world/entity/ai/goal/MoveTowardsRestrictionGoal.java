// Stand-in for Minecraft's MoveTowardsRestrictionGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Walks the mob back to its home once it is outside the home radius. */
public class MoveTowardsRestrictionGoal extends Goal {
    private final net.minecraft.world.entity.Mob mob;
    private final double speed;

    public MoveTowardsRestrictionGoal(net.minecraft.world.entity.Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(java.util.EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return mob.hasHome() && !mob.isWithinHome();
    }

    @Override
    public boolean canContinueToUse() {
        return mob.hasHome() && !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        net.minecraft.core.BlockPos home = mob.getHomePosition();
        // Goes to the centre of home; Minecraft picks a random spot toward home.
        mob.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, speed);
    }
}
