// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** A creative-mode slot change. */
public record ServerboundSetCreativeModeSlotPacket(int slotNum) {
}
