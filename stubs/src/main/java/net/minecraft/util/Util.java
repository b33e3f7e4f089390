// Stand-in for Minecraft's Util: only the members Fenvilia uses.
package net.minecraft.util;

public class Util {
    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
