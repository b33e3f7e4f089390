// Stand-in for Minecraft's ServerboundContainerClickPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.ContainerInput;

/** A click on a slot of the open menu. */
public record ServerboundContainerClickPacket(int slotNum, int buttonNum, ContainerInput containerInput) {
}
