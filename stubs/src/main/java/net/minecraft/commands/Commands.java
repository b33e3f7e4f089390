// Stand-in for Minecraft's Commands: only the members Fenvilia uses.
package net.minecraft.commands;

public class Commands {
}
