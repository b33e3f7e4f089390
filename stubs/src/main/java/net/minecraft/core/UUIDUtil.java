// Stand-in for Minecraft's UUIDUtil: only the members Fenvilia uses.
package net.minecraft.core;

public class UUIDUtil {
    /** A UUID as its usual text form. */
    public static final com.mojang.serialization.Codec<java.util.UUID> CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(text -> {
        try {
            return com.mojang.serialization.DataResult.success(java.util.UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return com.mojang.serialization.DataResult.error(() -> "Invalid UUID " + text);
        }
    }, java.util.UUID::toString);
}
