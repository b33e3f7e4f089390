// Stand-in for Minecraft's Creeper: only the members Fenvilia uses.
package net.minecraft.world.entity.monster;

public class Creeper extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
}
