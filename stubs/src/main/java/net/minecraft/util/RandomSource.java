// Stand-in for Minecraft's RandomSource: only the members Fenvilia uses.
package net.minecraft.util;

public interface RandomSource {
}
