// Stand-in for Minecraft's Piglin: only the members Fenvilia uses.
package net.minecraft.world.entity.monster.piglin;

public class Piglin extends net.minecraft.world.entity.Mob {
    private boolean baby;

    @Override
    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

}
