// Stand-in for Minecraft's FloatGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Keeps the mob swimming up while it is in a fluid. */
public class FloatGoal extends Goal {
    private final net.minecraft.world.entity.Mob mob;

    public FloatGoal(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
        setFlags(java.util.EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Any fluid counts here; the game checks depth.
        return mob.level() != null && !mob.level().getBlockState(mob.blockPosition()).getFluidState().isEmpty();
    }

    @Override
    public void tick() {
        mob.setJumping(true);
    }
}
