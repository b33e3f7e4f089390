// Stand-in for NeoForge's EnergyHandler: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Stores energy that can be inserted and extracted within a transaction. */
public interface EnergyHandler {
    long getAmountAsLong();

    long getCapacityAsLong();

    /** Inserts up to {@code amount}; returns how much was inserted. */
    int insert(int amount, TransactionContext transaction);

    /** Extracts up to {@code amount}; returns how much was extracted. */
    int extract(int amount, TransactionContext transaction);
}
