// Stand-in for Minecraft's Packet: only the members Fenvilia uses.
package net.minecraft.network.protocol;

/**
 * The game's Packet declares handle and type; this declares none.
 */
public interface Packet<T> {
}
