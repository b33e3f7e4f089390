// Stand-in for Minecraft's Mth: only the members Fenvilia uses.
package net.minecraft.util;

public class Mth {
}
