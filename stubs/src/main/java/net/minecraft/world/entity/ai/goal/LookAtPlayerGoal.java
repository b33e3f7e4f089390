// Stand-in for Minecraft's LookAtPlayerGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Now and then looks at the nearest entity of a class within the look distance. */
public class LookAtPlayerGoal extends Goal {
    private final net.minecraft.world.entity.Mob mob;
    private final Class<? extends net.minecraft.world.entity.LivingEntity> lookAtType;
    private final float lookDistance;
    private net.minecraft.world.entity.Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(net.minecraft.world.entity.Mob mob, Class<? extends net.minecraft.world.entity.LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(java.util.EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02F) return false;
        // The box grows by the look distance on every axis; Minecraft's grows only 3 blocks
        // vertically and looks at the mob's target first.
        lookAt = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance), e -> e != mob && e.isAlive())
                .stream().min(java.util.Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && mob.distanceToSqr(lookAt) <= (double) lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void start() {
        lookTime = 40 + mob.getRandom().nextInt(40);
    }

    @Override
    public void tick() {
        if (lookAt == null) return;
        mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ(), 10.0F, 40.0F);
        lookTime--;
    }

    @Override
    public void stop() {
        lookAt = null;
    }
}
