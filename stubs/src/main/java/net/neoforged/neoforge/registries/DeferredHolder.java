// Stand-in for NeoForge's DeferredHolder: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry that a {@link DeferredRegister} binds once its registry fills. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    @Override
    public java.util.Optional<ResourceKey<R>> unwrapKey() {
        return java.util.Optional.of(key);
    }
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    void bind(T value) {
        this.value = value;
    }

    /** The registered value; throws before its registry has filled. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Identifier getId() {
        return key.identifier();
    }

    /** The same entry as any holder of the same key, such as the registry's own. */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Holder<?> holder && key.equals(holder.getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

}
