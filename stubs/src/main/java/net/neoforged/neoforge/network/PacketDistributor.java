// Stand-in for NeoForge's PacketDistributor: only the members Fenvilia uses.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
