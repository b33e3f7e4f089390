// Stand-in for Minecraft's BlockGetter: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface BlockGetter {
}
