// Stand-in for NeoForge's ItemStackResourceHandler: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.item;

public class ItemStackResourceHandler {
}
