// Stand-in for Minecraft's Container: only the members Fenvilia uses.
package net.minecraft.world;

public interface Container {
}
