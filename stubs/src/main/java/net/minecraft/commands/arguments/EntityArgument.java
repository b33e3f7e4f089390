// Stand-in for Minecraft's EntityArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
