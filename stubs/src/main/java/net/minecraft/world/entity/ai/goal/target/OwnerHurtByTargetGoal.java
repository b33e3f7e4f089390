// Stand-in for Minecraft's OwnerHurtByTargetGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal.target;

/** Targets whatever last hurt the tame animal's owner. */
public class OwnerHurtByTargetGoal extends TargetGoal {
    private final net.minecraft.world.entity.TamableAnimal tameAnimal;
    private net.minecraft.world.entity.LivingEntity attacker;

    public OwnerHurtByTargetGoal(net.minecraft.world.entity.TamableAnimal tameAnimal) {
        super(tameAnimal, false);
        this.tameAnimal = tameAnimal;
        setFlags(java.util.EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Unlike Minecraft, this stub checks neither hurt time nor wantsToAttack, so stale
        // attackers qualify.
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) return false;
        net.minecraft.world.entity.LivingEntity owner = tameAnimal.getOwner();
        attacker = owner == null ? null : owner.getLastHurtByMob();
        return attacker != null && attacker.isAlive() && tameAnimal.canAttack(attacker);
    }

    @Override
    public void start() {
        mob.setTarget(attacker);
    }
}
