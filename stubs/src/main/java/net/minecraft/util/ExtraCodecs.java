// Stand-in for Minecraft's ExtraCodecs: only the members Fenvilia uses.
package net.minecraft.util;

public class ExtraCodecs {
    /** A float that is zero or more. */
    public static final com.mojang.serialization.Codec<Float> NON_NEGATIVE_FLOAT = com.mojang.serialization.Codec.floatRange(0.0F, Float.MAX_VALUE);
}
