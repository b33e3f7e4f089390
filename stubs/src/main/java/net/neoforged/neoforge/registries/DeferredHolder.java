// Stand-in for NeoForge's DeferredHolder: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

public class DeferredHolder<R, T extends R> {
}
