// Stand-in for Minecraft's RemotePlayer: only the members Fenvilia uses.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
