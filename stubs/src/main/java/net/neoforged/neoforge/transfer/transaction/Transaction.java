// Stand-in for NeoForge's Transaction: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.transaction;

public class Transaction {
}
