// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Now and then walks the mob to a random point near it. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final net.minecraft.world.entity.Mob mob;
    private final double speed;
    private net.minecraft.world.phys.Vec3 wanted;

    public WaterAvoidingRandomStrollGoal(net.minecraft.world.entity.Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(java.util.EnumSet.of(Flag.MOVE));
    }

    /** A random point up to 10 blocks away horizontally and 7 vertically, or null. */
    protected net.minecraft.world.phys.Vec3 getPosition() {
        net.minecraft.util.RandomSource random = mob.getRandom();
        // Any point, water or not; Minecraft's picks land within those bounds.
        return mob.position().add(random.nextInt(21) - 10, random.nextInt(15) - 7, random.nextInt(21) - 10);
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(120) != 0) return false;
        wanted = getPosition();
        return wanted != null;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speed);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
