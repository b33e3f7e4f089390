// Stand-in for Minecraft's Zombie: only the members Fenvilia uses.
package net.minecraft.world.entity.monster.zombie;

public class Zombie extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
}
