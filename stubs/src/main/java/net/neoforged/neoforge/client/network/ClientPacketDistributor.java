// Stand-in for NeoForge's ClientPacketDistributor: only the members Fenvilia uses.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}
