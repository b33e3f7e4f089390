// Stand-in for Minecraft's Explosion: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface Explosion {
}
