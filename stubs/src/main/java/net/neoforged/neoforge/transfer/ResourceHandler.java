// Stand-in for NeoForge's ResourceHandler: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer;

public class ResourceHandler<T> {
}
