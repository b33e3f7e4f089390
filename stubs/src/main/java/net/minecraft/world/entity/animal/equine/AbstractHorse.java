// Stand-in for Minecraft's AbstractHorse: only the members Fenvilia uses.
package net.minecraft.world.entity.animal.equine;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
}
