// Stand-in for Minecraft's MapColor: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class MapColor {
}
