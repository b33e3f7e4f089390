// Stand-in for Minecraft's CustomPacketPayload: only the members Fenvilia uses.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {
    }
}
