// Stand-in for Minecraft's LightCoordsUtil: only the members Fenvilia uses.
package net.minecraft.util;

public class LightCoordsUtil {
}
