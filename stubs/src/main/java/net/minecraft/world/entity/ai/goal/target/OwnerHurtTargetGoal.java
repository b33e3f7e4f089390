// Stand-in for Minecraft's OwnerHurtTargetGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal.target;

/** Targets whatever the tame animal's owner last hurt. */
public class OwnerHurtTargetGoal extends TargetGoal {
    private final net.minecraft.world.entity.TamableAnimal tameAnimal;
    private net.minecraft.world.entity.LivingEntity ownerTarget;

    public OwnerHurtTargetGoal(net.minecraft.world.entity.TamableAnimal tameAnimal) {
        super(tameAnimal, false);
        this.tameAnimal = tameAnimal;
        setFlags(java.util.EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Unlike Minecraft, this stub checks neither the owner's hit time nor wantsToAttack, so
        // stale targets qualify.
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) return false;
        net.minecraft.world.entity.LivingEntity owner = tameAnimal.getOwner();
        ownerTarget = owner == null ? null : owner.getLastHurtMob();
        return ownerTarget != null && ownerTarget.isAlive() && tameAnimal.canAttack(ownerTarget);
    }

    @Override
    public void start() {
        mob.setTarget(ownerTarget);
    }
}
