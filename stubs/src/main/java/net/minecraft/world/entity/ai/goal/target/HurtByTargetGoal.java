// Stand-in for Minecraft's HurtByTargetGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal.target;

/** Targets whatever last hurt the mob. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;

    public HurtByTargetGoal(net.minecraft.world.entity.Mob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(java.util.EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Unlike Minecraft, this stub skips the hurt-time check, so an old hit keeps qualifying.
        net.minecraft.world.entity.LivingEntity attacker = mob.getLastHurtByMob();
        if (attacker == null || !attacker.isAlive() || !mob.canAttack(attacker)) return false;
        for (Class<?> ignored : toIgnoreDamage) if (ignored.isInstance(attacker)) return false;
        return true;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
    }
}
