// Stand-in for Minecraft's StreamCodec: only the members Fenvilia uses.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
