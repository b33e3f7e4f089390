// Stand-in for Minecraft's ServerboundSelectTradePacket: the trade the player chose on the merchant screen.
package net.minecraft.network.protocol.game;

/** The index of the trade the player clicked in the merchant screen's list. */
public record ServerboundSelectTradePacket(int getItem) {
}
