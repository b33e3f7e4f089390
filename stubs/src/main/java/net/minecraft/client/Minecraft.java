// Stand-in for Minecraft's Minecraft: only the members Fenvilia uses.
package net.minecraft.client;

public class Minecraft {
}
