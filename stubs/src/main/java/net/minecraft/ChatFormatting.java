// Stand-in for Minecraft's ChatFormatting: only the members Fenvilia uses.
package net.minecraft;

public class ChatFormatting {
}
