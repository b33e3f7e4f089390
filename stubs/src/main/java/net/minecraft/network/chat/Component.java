// Stand-in for Minecraft's Component: only the members Fenvilia uses.
package net.minecraft.network.chat;

public interface Component {
}
