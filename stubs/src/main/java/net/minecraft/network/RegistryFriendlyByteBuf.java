// Stand-in for Minecraft's RegistryFriendlyByteBuf: only the members Fenvilia uses.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends net.minecraft.network.FriendlyByteBuf {
}
