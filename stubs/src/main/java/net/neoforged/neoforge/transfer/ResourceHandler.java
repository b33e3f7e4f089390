// Stand-in for NeoForge's ResourceHandler: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Indexed storage of resources, changed within transactions. */
public interface ResourceHandler<T> {
    /** The number of indices. */
    int size();

    /** The resource at an index; the empty resource when none. */
    T getResource(int index);

    long getAmountAsLong(int index);

    /** Inserts up to {@code amount} of the resource at the index; returns how much went in. */
    int insert(int index, T resource, int amount, TransactionContext transaction);

    /** Extracts up to {@code amount} of the resource at the index; returns how much came out. */
    int extract(int index, T resource, int amount, TransactionContext transaction);
}
