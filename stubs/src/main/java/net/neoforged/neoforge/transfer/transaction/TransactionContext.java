// Stand-in for NeoForge's TransactionContext: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.transaction;

public class TransactionContext {
}
