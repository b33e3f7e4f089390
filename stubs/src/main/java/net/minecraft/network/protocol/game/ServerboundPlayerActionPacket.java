// Stand-in for Minecraft's ServerboundPlayerActionPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
}
