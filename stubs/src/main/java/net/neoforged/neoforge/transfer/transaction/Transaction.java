// Stand-in for NeoForge's Transaction: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction on the current thread: changes journaled in it are kept only when it commits;
 * closing it without a commit reverts them. Nested transactions pass their committed changes to
 * the enclosing one; the root's commit makes them final.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Transaction> INNERMOST = new ThreadLocal<>();

    private final Transaction parent;
    private final int depth;
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private boolean committed;
    private boolean closed;

    private Transaction(Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    /** Opens a root transaction; none may be open on this thread yet. */
    public static Transaction openRoot() {
        if (INNERMOST.get() != null) throw new IllegalStateException("A transaction is already open on this thread");
        Transaction root = new Transaction(null);
        INNERMOST.set(root);
        return root;
    }

    /** Opens a transaction nested in {@code parent}, which must be the innermost open one. */
    public static Transaction open(TransactionContext parent) {
        if (!(parent instanceof Transaction outer) || INNERMOST.get() != outer || outer.closed)
            throw new IllegalStateException("Nested transactions must open inside the innermost open transaction");
        Transaction nested = new Transaction(outer);
        INNERMOST.set(nested);
        return nested;
    }

    @Override
    public int depth() {
        return depth;
    }

    void enlist(SnapshotJournal<?> journal) {
        checkOpen();
        journals.add(journal);
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Transaction is closed");
        if (INNERMOST.get() != this) throw new IllegalStateException("Transaction is not the innermost open one");
    }

    /** Keeps this transaction's changes and closes it. */
    public void commit() {
        checkOpen();
        committed = true;
        close();
    }

    /** Closes the transaction, reverting its changes unless it was committed. */
    @Override
    public void close() {
        if (closed) return;
        checkOpen();
        closed = true;
        try {
            if (!committed) {
                for (int i = journals.size() - 1; i >= 0; i--) journals.get(i).revert(depth);
            } else if (parent != null) {
                for (SnapshotJournal<?> journal : journals) if (journal.passUp(depth)) parent.journals.add(journal);
            } else {
                for (SnapshotJournal<?> journal : journals) journal.rootCommit();
            }
        } finally {
            INNERMOST.set(parent);
        }
    }
}
