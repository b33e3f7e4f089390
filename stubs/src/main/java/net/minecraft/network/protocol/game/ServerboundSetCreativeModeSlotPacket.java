// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ServerboundSetCreativeModeSlotPacket {
}
