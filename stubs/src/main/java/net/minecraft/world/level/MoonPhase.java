// Stand-in for Minecraft's MoonPhase: only the members Fenvilia uses.
package net.minecraft.world.level;

public class MoonPhase {
}
