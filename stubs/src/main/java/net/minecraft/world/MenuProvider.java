// Stand-in for Minecraft's MenuProvider: only the members Fenvilia uses.
package net.minecraft.world;

public interface MenuProvider {
}
