// Stand-in for Minecraft's AvoidEntityGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Walks the mob away from the nearest entity of a class that passes the predicate within the given distance. */
public class AvoidEntityGoal<T extends net.minecraft.world.entity.LivingEntity> extends Goal {
    private final net.minecraft.world.entity.Mob mob;
    private final Class<T> avoidClass;
    private final float maxDistance;
    private final double walkSpeed;
    private final double sprintSpeed;
    private final java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> avoidPredicate;
    private T toAvoid;

    public AvoidEntityGoal(net.minecraft.world.entity.Mob mob, Class<T> avoidClass, float maxDistance, double walkSpeed, double sprintSpeed,
                           java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> avoidPredicate) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDistance = maxDistance;
        this.walkSpeed = walkSpeed;
        this.sprintSpeed = sprintSpeed;
        this.avoidPredicate = avoidPredicate;
        setFlags(java.util.EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        toAvoid = mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDistance, 3.0, maxDistance),
                        e -> e != mob && e.isAlive() && avoidPredicate.test(e))
                .stream().min(java.util.Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return toAvoid != null;
    }

    @Override
    public boolean canContinueToUse() {
        return toAvoid != null && toAvoid.isAlive() && !mob.getNavigation().isDone();
    }

    /** Heads directly away from the avoided entity, faster when it is within 7 blocks. */
    @Override
    public void start() {
        net.minecraft.world.phys.Vec3 away = mob.position().subtract(toAvoid.position());
        away = away.lengthSqr() < 1.0E-6 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : away.normalize();
        net.minecraft.world.phys.Vec3 target = mob.position().add(away.scale(maxDistance));
        // Walk or sprint speed is fixed here for the whole flight, while Minecraft's goal picks it
        // again each tick and flees to a random reachable spot away, not straight back.
        mob.getNavigation().moveTo(target.x, target.y, target.z, mob.distanceToSqr(toAvoid) < 49.0 ? sprintSpeed : walkSpeed);
    }

    @Override
    public void stop() {
        toAvoid = null;
    }
}
