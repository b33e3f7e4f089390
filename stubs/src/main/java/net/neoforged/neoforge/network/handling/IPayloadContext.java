// Stand-in for NeoForge's IPayloadContext: only the members Fenvilia uses.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
