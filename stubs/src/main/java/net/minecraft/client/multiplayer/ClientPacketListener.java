// Stand-in for Minecraft's ClientPacketListener: only the members Fenvilia uses.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
