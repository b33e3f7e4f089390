// Stand-in for NeoForge's ICapabilityProvider: only the members Fenvilia uses.
package net.neoforged.neoforge.capabilities;

/** Makes a capability for an object (an item stack) in a context. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
