// Stand-in for Minecraft's ListTag: only the members Fenvilia uses.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** An NBT list. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override public Tag get(int index) { return values.get(index); }
    @Override public int size() { return values.size(); }
    @Override public Tag set(int index, Tag tag) { return values.set(index, tag); }
    @Override public void add(int index, Tag tag) { values.add(index, tag); }
    @Override public Tag remove(int index) { return values.remove(index); }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        values.forEach(v -> copy.add(v.copy()));
        return copy;
    }
}
