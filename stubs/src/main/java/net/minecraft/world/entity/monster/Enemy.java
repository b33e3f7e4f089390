// Stand-in for Minecraft's Enemy: only the members Fenvilia uses.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
