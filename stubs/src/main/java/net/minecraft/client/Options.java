// Stand-in for Minecraft's Options: only the members Fenvilia uses.
package net.minecraft.client;

public class Options {
}
