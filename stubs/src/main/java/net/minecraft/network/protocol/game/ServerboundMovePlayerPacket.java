// Stand-in for Minecraft's ServerboundMovePlayerPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
    public static class PosRot {
    }
}
