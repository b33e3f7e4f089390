package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HeavyLiveriesTest {
    @Test
    void everyCycledLiveryIsValidAndFitsTheServicePayload() {
        // The screen cycles the first three ids and the service payload caps a livery at 16.
        assertTrue(HeavyLiveries.IDS.size() >= 3);
        assertTrue(HeavyLiveries.IDS.contains("standard"));
        for (String id : HeavyLiveries.IDS.subList(0, 3)) {
            assertTrue(HeavyLiveries.valid(id));
            assertTrue(id.length() <= 16);
            assertFalse(HeavyLiveries.palette(id).isEmpty());
        }
        assertFalse(HeavyLiveries.valid("chrome"));
        // A null id reads as invalid rather than throwing.
        assertFalse(HeavyLiveries.valid(null));
    }

    @Test
    void standardKeepsTheHeavyDefaultsAndUnknownIdsFallBackToIt() {
        // Standard paints two channels; any other livery fills all three.
        assertEquals(java.util.List.of(0x36393f, 0xcdd2d8), HeavyLiveries.palette("standard"));
        // An unknown id gets the standard palette rather than an empty one, so it still paints.
        assertEquals(HeavyLiveries.palette("standard"), HeavyLiveries.palette("unknown"));
        for (String id : HeavyLiveries.IDS) if (!id.equals("standard")) assertEquals(3, HeavyLiveries.palette(id).size());
    }
}
