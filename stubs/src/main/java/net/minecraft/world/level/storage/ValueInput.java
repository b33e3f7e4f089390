// Stand-in for Minecraft's ValueInput: only the members Fenvilia uses.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

/** Where saved values are read from, by key. */
public interface ValueInput {
    /** The value under {@code key} decoded with {@code codec}; empty when absent or undecodable. */
    <T> Optional<T> read(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);
}
