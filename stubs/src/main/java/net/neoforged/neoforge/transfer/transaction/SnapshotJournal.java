// Stand-in for NeoForge's SnapshotJournal: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one snapshot of some state per open transaction that changed it, so the state can be
 * reverted when a transaction closes uncommitted.
 */
public abstract class SnapshotJournal<T> {
    /** Snapshot per transaction depth; null where this journal has none. */
    private final List<T> snapshots = new ArrayList<>();

    /** The current state, to be restored on revert. */
    protected abstract T createSnapshot();

    /** Puts the state back to a snapshot. */
    protected abstract void revertToSnapshot(T snapshot);

    /** Called when the root transaction commits, with the state from before it. */
    protected void onRootCommit(T originalState) {
    }

    /** Joins the transaction, taking a snapshot unless one was already taken in it. */
    public void updateSnapshots(TransactionContext transaction) {
        int depth = transaction.depth();
        while (snapshots.size() <= depth) snapshots.add(null);
        if (snapshots.get(depth) != null) return;
        ((Transaction) transaction).enlist(this);
        snapshots.set(depth, createSnapshot());
    }

    /** Whether an open transaction holds a snapshot of this journal. */
    public boolean isInTransaction() {
        for (T snapshot : snapshots) if (snapshot != null) return true;
        return false;
    }

    void revert(int depth) {
        T snapshot = snapshots.set(depth, null);
        if (snapshot != null) revertToSnapshot(snapshot);
    }

    /** Moves the snapshot one level up; false when the parent already had one. */
    boolean passUp(int depth) {
        T snapshot = snapshots.set(depth, null);
        if (snapshots.get(depth - 1) != null) return false;
        snapshots.set(depth - 1, snapshot);
        return true;
    }

    void rootCommit() {
        T original = snapshots.set(0, null);
        onRootCommit(original);
    }
}
