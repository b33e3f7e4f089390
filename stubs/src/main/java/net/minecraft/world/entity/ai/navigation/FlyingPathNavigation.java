// Stand-in for Minecraft's FlyingPathNavigation: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) {
        super(mob, level);
    }

    /** A flying mob goes straight to the spot, up and down too. */
    @Override
    protected boolean canFly() {
        return true;
    }
}
