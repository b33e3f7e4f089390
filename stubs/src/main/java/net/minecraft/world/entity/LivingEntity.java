// Stand-in for Minecraft's LivingEntity: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class LivingEntity extends net.minecraft.world.entity.Entity {
}
