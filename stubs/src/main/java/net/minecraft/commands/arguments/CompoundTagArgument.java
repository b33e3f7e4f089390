// Stand-in for Minecraft's CompoundTagArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

public class CompoundTagArgument {
}
