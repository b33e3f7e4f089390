// Stand-in for NeoForge's ItemAccess: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.access;

public class ItemAccess {
}
