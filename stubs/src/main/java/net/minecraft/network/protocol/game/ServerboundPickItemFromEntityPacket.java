// Stand-in for Minecraft's ServerboundPickItemFromEntityPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** The client picked the item of the entity with id {@code id} (middle click). */
public record ServerboundPickItemFromEntityPacket(int id, boolean includeData) {
}
