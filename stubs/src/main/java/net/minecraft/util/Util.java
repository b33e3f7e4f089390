// Stand-in for Minecraft's Util: only the members Fenvilia uses.
package net.minecraft.util;

public class Util {
}
