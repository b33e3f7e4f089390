// Stand-in for Palladium's PalladiumCodecs: only the members Fenvilia uses.
package net.threetag.palladium.util;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.threetag.palladium.logic.value.holder.IntValueHolder;

public class PalladiumCodecs {
    /** A duration in ticks: a number of ticks, or a text like "20", "20t", "5s", "2m", "1h" or "1d" (game days). */
    public static final Codec<Integer> TIME = Codec.either(Codec.INT, Codec.STRING).comapFlatMap(
            either -> either.map(DataResult::success, PalladiumCodecs::parseTime),
            ticks -> Either.left(ticks));

    /** A duration that may also be a dynamic value. */
    public static final Codec<IntValueHolder> TIME_DYNAMIC = IntValueHolder.codec(TIME);

    private static DataResult<Integer> parseTime(String text) {
        String trimmed = text.trim().toLowerCase(java.util.Locale.ROOT);
        if (trimmed.isEmpty()) return DataResult.error(() -> "Empty time");
        char unit = trimmed.charAt(trimmed.length() - 1);
        int factor = switch (unit) {
            case 't' -> 1;
            case 's' -> 20;
            case 'm' -> 20 * 60;
            case 'h' -> 20 * 60 * 60;
            case 'd' -> 24000;
            default -> 0;
        };
        String number = factor == 0 ? trimmed : trimmed.substring(0, trimmed.length() - 1);
        try {
            double amount = Double.parseDouble(number);
            return DataResult.success((int) Math.round(amount * (factor == 0 ? 1 : factor)));
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "Not a time: " + text);
        }
    }
}
