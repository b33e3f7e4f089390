// Stand-in for NeoForge's DeferredItem: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
