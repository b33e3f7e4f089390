// Stand-in for Minecraft's ServerboundPickItemFromBlockPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** The client picked the item of the block at {@code pos} (middle click). */
public record ServerboundPickItemFromBlockPacket(net.minecraft.core.BlockPos pos, boolean includeData) {
}
