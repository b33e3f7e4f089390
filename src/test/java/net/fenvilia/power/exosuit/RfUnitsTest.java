/*
 * Checks RfUnits conversion between legacy whole-RF values and the newer hundredths form. A bare
 * number decodes as whole RF times 100, while an object with an rf field is already in hundredths.
 * Encoding always writes the object form, and each form is checked against the codec's ceiling.
 * Also covers the version codec, decode by scale, overflow in of, and how percentageLoss rounds.
 */
package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class RfUnitsTest {
    /**
     * amount(1_000) caps values at 1,000 whole RF, which is 100,000 hundredths. The two over-limit
     * cases below exceed each form's limit by one.
     */
    private static final Codec<Integer> STORED = RfUnits.amount(1_000);

    @Test
    void legacyWholeRfIsScaledAndNewDataIsKeptInHundredths() {
        // A bare 500 is whole RF and is stored as 50,000.
        assertEquals(50_000, STORED.parse(JsonOps.INSTANCE, JsonParser.parseString("500")).getOrThrow());
        assertEquals(12_345, STORED.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"rf\":12345}")).getOrThrow());
        // Always written in the new form, which reads back unchanged.
        var json = STORED.encodeStart(JsonOps.INSTANCE, 12_345).getOrThrow();
        assertEquals(JsonParser.parseString("{\"rf\":12345}"), json);
        // Each form has its own ceiling; negative amounts are refused.
        assertTrue(STORED.parse(JsonOps.INSTANCE, JsonParser.parseString("1001")).error().isPresent());
        assertTrue(STORED.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"rf\":100001}")).error().isPresent());
        assertTrue(STORED.parse(JsonOps.INSTANCE, JsonParser.parseString("-1")).error().isPresent());
        // Only the two known scales are accepted, and decode accordingly.
        assertEquals(100, RfUnits.VERSION.parse(JsonOps.INSTANCE, JsonParser.parseString("100")).getOrThrow());
        assertTrue(RfUnits.VERSION.parse(JsonOps.INSTANCE, JsonParser.parseString("10")).error().isPresent());
        // decode(7, 1) scales whole RF to 700, while at SCALE the value is already in hundredths
        // and stays 7.
        assertEquals(700, RfUnits.decode(7, 1));
        assertEquals(7, RfUnits.decode(7, RfUnits.SCALE));
        // of scales by 100 and detects overflow, so Integer.MAX_VALUE / 10 throws
        // ArithmeticException instead of wrapping.
        assertThrows(ArithmeticException.class, () -> RfUnits.of(Integer.MAX_VALUE / 10));
    }

    @Test
    void percentageLossRoundsUpToWholeRfButNeverExceedsWhatIsHeld() {
        // 1 percent of 150 hundredths is 1.5, rounded up to one whole RF, which is 100.
        assertEquals(100, RfUnits.percentageLoss(150, 1));
        // 1 percent of 50 would also round up to 100, but the loss is capped at the 50 held.
        assertEquals(50, RfUnits.percentageLoss(50, 1));
        // 5 percent of 100,000 is exactly 5,000, so no rounding applies. Nothing held, as in the
        // next case, loses nothing.
        assertEquals(5_000, RfUnits.percentageLoss(100_000, 5));
        assertEquals(0, RfUnits.percentageLoss(0, 5));
    }
}
