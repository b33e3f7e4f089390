// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members Fenvilia uses.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
