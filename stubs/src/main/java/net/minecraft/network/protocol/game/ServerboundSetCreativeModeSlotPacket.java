// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** A creative-mode slot change: the inventory menu slot and the stack put there. */
public record ServerboundSetCreativeModeSlotPacket(int slotNum, net.minecraft.world.item.ItemStack itemStack) {
}
