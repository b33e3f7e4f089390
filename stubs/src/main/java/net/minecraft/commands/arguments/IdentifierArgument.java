// Stand-in for Minecraft's IdentifierArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

public class IdentifierArgument {
}
