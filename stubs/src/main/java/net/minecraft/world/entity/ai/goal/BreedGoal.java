// Stand-in for Minecraft's BreedGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Brings an animal in love to a partner it can mate with within 8 blocks; after 60 ticks together close by, they have a child. */
public class BreedGoal extends Goal {
    protected final net.minecraft.world.entity.animal.Animal animal;
    private final double speed;
    protected net.minecraft.world.entity.animal.Animal partner;
    /** Ticks spent with the partner. */
    private int loveTime;

    public BreedGoal(net.minecraft.world.entity.animal.Animal animal, double speed) {
        this.animal = animal;
        this.speed = speed;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!animal.isInLove()) return false;
        partner = animal.level().getEntitiesOfClass(animal.getClass(), animal.getBoundingBox().inflate(8.0),
                        other -> animal.canMate(other) && other.isAlive())
                .stream().min(java.util.Comparator.comparingDouble(animal::distanceToSqr)).orElse(null);
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        return partner != null && partner.isAlive() && partner.isInLove() && loveTime < 60;
    }

    @Override
    public void tick() {
        animal.getLookControl().setLookAt(partner, 10.0F, 40.0F);
        animal.getNavigation().moveTo(partner, speed);
        loveTime++;
        if (loveTime >= 60 && animal.distanceToSqr(partner) < 9.0 && animal.level() instanceof net.minecraft.server.level.ServerLevel level) {
            animal.spawnChildFromBreeding(level, partner);
        }
    }

    @Override
    public void stop() {
        partner = null;
        loveTime = 0;
    }
}
