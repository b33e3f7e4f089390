// Stand-in for Minecraft's TamableAnimal: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
}
