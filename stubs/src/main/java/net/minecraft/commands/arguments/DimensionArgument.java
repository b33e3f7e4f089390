// Stand-in for Minecraft's DimensionArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

public class DimensionArgument {
}
