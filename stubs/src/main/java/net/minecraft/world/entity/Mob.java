// Stand-in for Minecraft's Mob: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Mob extends net.minecraft.world.entity.LivingEntity {
}
