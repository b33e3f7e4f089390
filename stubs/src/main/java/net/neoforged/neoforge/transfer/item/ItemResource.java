// Stand-in for NeoForge's ItemResource: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.item;

public class ItemResource {
}
