// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ServerboundSetCarriedItemPacket {
}
