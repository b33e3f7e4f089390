// Stand-in for Minecraft's Identifier: only the members Fenvilia uses.
package net.minecraft.resources;

public class Identifier {
}
