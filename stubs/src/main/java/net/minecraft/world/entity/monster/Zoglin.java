// Stand-in for Minecraft's Zoglin: only the members Fenvilia uses.
package net.minecraft.world.entity.monster;

public class Zoglin extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
    private boolean baby;

    @Override
    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

}
