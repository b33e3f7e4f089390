// Stand-in for Minecraft's Animal: only the members Fenvilia uses.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
}
