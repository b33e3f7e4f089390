/*
 * Accepts an empty string, or Base64 text of at most 32768 characters that decodes to 33 to 24576
 * bytes. Those bytes must start as a PNG whose header declares 64 by 64 pixels; anything else
 * throws IllegalArgumentException.
 */
package net.fenvilia.ai;

import java.nio.ByteBuffer;
import java.util.Base64;

public final class FrozenSkin {
    public static final int MAX_TEXT = 32768;

    public static void validate(String value) {
        if (value == null || value.length() > MAX_TEXT) throw new IllegalArgumentException("Invalid frozen skin size");
        if (value.isEmpty()) return;
        byte[] png;
        try {
            png = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid frozen skin", exception);
        }
        // 33 bytes covers the 8-byte signature plus a full 25-byte IHDR chunk, so the reads below
        // stay within the buffer.
        if (png.length < 33 || png.length > 24576) throw new IllegalArgumentException("Invalid frozen skin size");
        var bytes = ByteBuffer.wrap(png);
        // PNG signature, then an IHDR chunk declaring 64x64
        if (bytes.getLong() != -8552249625308161526L || bytes.getInt() != 13
                || bytes.getInt() != 0x49484452
                || bytes.getInt() != 64 || bytes.getInt() != 64) {
            throw new IllegalArgumentException("Frozen skins must be 64×64 PNG");
        }
    }

    private FrozenSkin() {}
}
