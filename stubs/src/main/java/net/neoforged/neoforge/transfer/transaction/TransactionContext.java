// Stand-in for NeoForge's TransactionContext: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction that journals may join before they change. */
public interface TransactionContext {
    /** How deep this transaction is nested: 0 for a root. */
    int depth();
}
