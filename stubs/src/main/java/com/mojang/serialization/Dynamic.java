// Replacement for DataFixerUpper's Dynamic: only the members Fenvilia uses.
package com.mojang.serialization;

/** A value together with the ops of its format. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public T getValue() { return value; }

    /** The same value in another format. */
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        // Always converts, even into the same ops; DataFixerUpper returns this then.
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
