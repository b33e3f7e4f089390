// Stand-in for Minecraft's DataComponentPatch: only the members Fenvilia uses.
package net.minecraft.core.component;

/** The components a stack sets (a value) or removes (empty) relative to its item's defaults. */
public final class DataComponentPatch {
    private final java.util.Map<DataComponentType<?>, java.util.Optional<?>> changes;

    public DataComponentPatch(java.util.Map<DataComponentType<?>, java.util.Optional<?>> changes) {
        this.changes = java.util.Map.copyOf(changes);
    }

    public java.util.Set<java.util.Map.Entry<DataComponentType<?>, java.util.Optional<?>>> entrySet() {
        return changes.entrySet();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }
}
