// Stand-in for Minecraft's Coordinates: only the members Fenvilia uses.
package net.minecraft.commands.arguments.coordinates;

public class Coordinates {
}
