// Stand-in for Minecraft's AgeableMob: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class AgeableMob extends net.minecraft.world.entity.Mob {
}
