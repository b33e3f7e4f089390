// Stand-in for Minecraft's CommandSourceStack: only the members Fenvilia uses.
package net.minecraft.commands;

public class CommandSourceStack {
}
