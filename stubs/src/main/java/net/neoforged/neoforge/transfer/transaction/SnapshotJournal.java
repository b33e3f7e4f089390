// Stand-in for NeoForge's SnapshotJournal: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.transaction;

public class SnapshotJournal<T> {
}
