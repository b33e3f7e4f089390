// Stand-in for Minecraft's MoveControl: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.control;

/**
 * No tick here, so nothing moves the mob, unlike the game.
 */
public class MoveControl {
    protected final net.minecraft.world.entity.Mob mob;

    public MoveControl(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
    }
}
