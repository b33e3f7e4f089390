// Stand-in for Minecraft's Fluids: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class Fluids {
}
