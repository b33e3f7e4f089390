// Stand-in for Minecraft's Avatar: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Avatar extends net.minecraft.world.entity.LivingEntity {
}
