// Stand-in for Minecraft's ClientGamePacketListener: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/**
 * No handle methods here, unlike the game.
 */
public interface ClientGamePacketListener {
}
