/*
 * Converts between legacy whole-number RF values and the hundredths scale; the amount codecs read
 * either form and always write the scaled rf field.
 */
package net.fenvilia.power.exosuit;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * RF amounts stored in hundredths, with codecs that still accept legacy whole-number values.
 */
public final class RfUnits {
    public static final int SCALE = 100;

    private RfUnits() {
    }

    /**
     * Only scale markers 1 and SCALE pass; decode treats anything other than SCALE as legacy.
     */
    public static final Codec<Integer> VERSION = Codec.INT.validate(value ->
        (value == 1 || value == SCALE) ? DataResult.success(value) : DataResult.error(() -> "Unsupported RF scale: " + value));

    public static int of(int previous) {
        return Math.multiplyExact(previous, SCALE);
    }

    /**
     * Rounds held times percent over 10000 up to a whole unit, scales it, and caps the loss at
     * held.
     */
    public static int percentageLoss(long held, int percent) {
        return (int) Math.min(held, (held * percent + 9_999L) / 10_000L * SCALE);
    }

    public static int decode(int value, int scale) {
        return scale == SCALE ? value : of(value);
    }

    public static Codec<Integer> amount(int previousMaximum) {
        return amount(previousMaximum, of(previousMaximum));
    }

    public static Codec<Integer> amount(int previousMaximum, int maximum) {
        // Legacy bare integers up to previousMaximum are multiplied by SCALE on read, and
        // multiplyExact throws on overflow.
        return Codec.either(Codec.intRange(0, previousMaximum), Codec.intRange(0, maximum).fieldOf("rf").codec())
            .xmap(either -> either.map(RfUnits::of, number -> number), Either::right);
    }
}
