// Stand-in for Minecraft's Fluid: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class Fluid {
}
