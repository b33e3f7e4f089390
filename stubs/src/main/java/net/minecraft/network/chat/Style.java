// Stand-in for Minecraft's Style: only the members Fenvilia uses.
package net.minecraft.network.chat;

public class Style {
}
