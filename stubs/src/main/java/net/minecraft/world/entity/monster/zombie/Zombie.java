// Stand-in for Minecraft's Zombie: only the members Fenvilia uses.
package net.minecraft.world.entity.monster.zombie;

public class Zombie extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
    private boolean baby;

    @Override
    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    /** A zombie is worth 5 experience, as the game's monsters are. */
    public Zombie(net.minecraft.world.entity.EntityType<? extends Zombie> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    /** A zombie hunts the nearest player it sees: it walks to it and strikes. */
    @Override
    protected void registerGoals() {
        // Minecraft's zombie also wanders and hunts villagers and iron golems.
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.0, false));
        targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true));
    }

}
