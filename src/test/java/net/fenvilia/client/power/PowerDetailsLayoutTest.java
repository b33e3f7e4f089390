/*
 * Checks how the power details layout works out its width and height: the radar column widens it,
 * and the size fitted to a screen keeps a margin, stays at or below the layout's own size, and
 * never drops below 100.
 */
package net.fenvilia.client.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class PowerDetailsLayoutTest {
    /**
     * Decodes a layout from JSON; an empty object takes every default.
     */
    private static PowerDetailsLayout parse(String json) {
        return PowerDetailsLayout.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void radarColumnWidensTheLayoutAndSizesStayWithinTheScreen() {
        PowerDetailsLayout plain = parse("{}");
        assertFalse(plain.hasRadar());
        // Without the radar the width is 312; the radar column adds 120, giving 432.
        assertEquals(256 + 56, plain.getWidth());
        PowerDetailsLayout radar = parse("{\"radar\":true}");
        assertTrue(radar.hasRadar());
        assertEquals(120 + 256 + 56, radar.getWidth());
        // A 300-wide screen leaves a 16 margin, giving 284; a 2000-wide screen keeps the layout's
        // own width; a 50-wide screen still gets 100.
        assertEquals(300 - 16, radar.resolveWidth(300));
        assertEquals(radar.getWidth(), radar.resolveWidth(2000));
        assertEquals(100, radar.resolveWidth(50));
        // Height stops at 196 on a tall screen, is 136 on a 200 screen (a 64 margin), and is 100
        // at the floor on a 120 screen.
        assertEquals(196, radar.resolveHeight(1000));
        assertEquals(200 - 64, radar.resolveHeight(200));
        assertEquals(100, radar.resolveHeight(120));
    }
}
