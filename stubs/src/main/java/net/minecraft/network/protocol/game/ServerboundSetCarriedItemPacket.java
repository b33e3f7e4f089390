// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** The client selected another hotbar slot. */
public record ServerboundSetCarriedItemPacket(int getSlot) {
}
