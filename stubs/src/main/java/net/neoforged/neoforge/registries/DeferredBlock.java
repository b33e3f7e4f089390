// Stand-in for NeoForge's DeferredBlock: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
