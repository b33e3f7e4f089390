// Stand-in for Minecraft's TextColor: only the members Fenvilia uses.
package net.minecraft.network.chat;

public class TextColor {
}
