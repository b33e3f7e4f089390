// Stand-in for Minecraft's ByteBufCodecs: only the members Fenvilia uses.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
