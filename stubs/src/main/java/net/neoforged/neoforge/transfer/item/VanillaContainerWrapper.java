// Stand-in for NeoForge's VanillaContainerWrapper: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.item;

public class VanillaContainerWrapper {
}
