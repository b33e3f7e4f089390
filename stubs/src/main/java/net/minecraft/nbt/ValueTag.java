// Part of the Minecraft stand-in: the NBT number, string and int-array values (the game has one class per kind).
package net.minecraft.nbt;

/** A primitive NBT value: a number, boolean (as byte), string or int array. */
record ValueTag(Object value) implements Tag {
    @Override
    public Tag copy() {
        return value instanceof int[] array ? new ValueTag(array.clone()) : this;
    }

    @Override
    public String toString() {
        // No SNBT suffixes or escaping, unlike the game.
        return value instanceof String s ? '"' + s + '"' : value instanceof int[] a ? java.util.Arrays.toString(a) : String.valueOf(value);
    }
}
