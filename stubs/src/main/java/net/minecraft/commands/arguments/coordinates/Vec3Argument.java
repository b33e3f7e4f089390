// Stand-in for Minecraft's Vec3Argument: only the members Fenvilia uses.
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
