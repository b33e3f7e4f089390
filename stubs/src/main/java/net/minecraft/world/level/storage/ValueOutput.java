// Stand-in for Minecraft's ValueOutput: only the members Fenvilia uses.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where saved values are written, by key. */
public interface ValueOutput {
    /** Writes {@code value} with {@code codec}; a value the codec cannot encode is left out. */
    <T> void store(String key, Codec<T> codec, T value);

    /** Like {@link #store}, writing nothing for null. */
    default <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);
}
