// Stand-in for Minecraft's FriendlyByteBuf: only the members Fenvilia uses.
package net.minecraft.network;

public class FriendlyByteBuf {
}
