// Stand-in for Minecraft's StringRepresentable: only the members Fenvilia uses.
package net.minecraft.util;

public interface StringRepresentable {
    /** A codec reading and writing the enum constants by their serialized names. */
    static <E extends Enum<E> & StringRepresentable> com.mojang.serialization.Codec<E> fromEnum(java.util.function.Supplier<E[]> values) {
        java.util.Map<String, E> byName = new java.util.HashMap<>();
        for (E value : values.get()) byName.put(value.getSerializedName(), value);
        return com.mojang.serialization.Codec.STRING.comapFlatMap(name -> {
            E value = byName.get(name);
            return value == null ? com.mojang.serialization.DataResult.error(() -> "Unknown element name: " + name)
                    : com.mojang.serialization.DataResult.success(value);
        }, StringRepresentable::getSerializedName);
    }

    /** The lower-case name written to data and block states. */
    String getSerializedName();
}
