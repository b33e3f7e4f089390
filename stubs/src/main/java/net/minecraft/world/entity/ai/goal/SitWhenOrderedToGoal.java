// Stand-in for Minecraft's SitWhenOrderedToGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Holds a tame animal in place while its owner has ordered it to sit. */
public class SitWhenOrderedToGoal extends Goal {
    private final net.minecraft.world.entity.TamableAnimal mob;

    public SitWhenOrderedToGoal(net.minecraft.world.entity.TamableAnimal mob) {
        this.mob = mob;
        setFlags(java.util.EnumSet.of(Flag.JUMP, Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return mob.isTame() && mob.isOrderedToSit();
    }

    @Override
    public void start() {
        // Unlike Minecraft, the sitting pose is never set.
        mob.getNavigation().stop();
    }
}
