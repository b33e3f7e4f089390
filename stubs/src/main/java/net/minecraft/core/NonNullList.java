// Stand-in for Minecraft's NonNullList: only the members Fenvilia uses.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list that holds no nulls; a sized list starts filled with its default. */
public class NonNullList<T> extends AbstractList<T> {
    private final List<T> list;
    private final T defaultValue;

    protected NonNullList(List<T> list, T defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** A growable empty list. */
    public static <T> NonNullList<T> create() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    /** A fixed-size list filled with {@code defaultValue}. */
    @SuppressWarnings("unchecked")
    public static <T> NonNullList<T> withSize(int size, T defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        return new NonNullList<>(Arrays.asList((T[]) values), defaultValue);
    }

    @Override
    public T get(int index) {
        return list.get(index);
    }

    @Override
    public T set(int index, T value) {
        return list.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, T value) {
        list.add(index, Objects.requireNonNull(value));
    }

    @Override
    public T remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /** Resets every entry to the default, or empties a list without one. */
    @Override
    public void clear() {
        if (defaultValue == null) list.clear();
        else for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
