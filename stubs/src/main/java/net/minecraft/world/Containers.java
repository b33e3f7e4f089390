// Stand-in for Minecraft's Containers: only the members Fenvilia uses.
package net.minecraft.world;

public class Containers {
}
