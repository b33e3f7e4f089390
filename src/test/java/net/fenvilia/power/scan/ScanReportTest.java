/*
 * Tests the scan report's network codec: a round trip through a registry-aware buffer gives back
 * an equal report, and encoding or decoding throws for too many rows or a bad column count.
 */
package net.fenvilia.power.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The entity-scan panel as it crosses the network to the scanning player. */
class ScanReportTest {
    /**
     * Every row has the same health text apart from its index, and the column count is passed
     * straight through.
     */
    private static ScanReport report(int rows, int columns) {
        List<ScanReport.Row> list = new java.util.ArrayList<>();
        for (int i = 0; i < rows; i++) list.add(new ScanReport.Row("Health " + i, "18 / 20", 0.9F));
        return new ScanReport(42, UUID.randomUUID(), "Zombie", "Scan", list, 0x55FF55, 200, 200, columns, 16.0,
                "fenvilia:scan", 30.0, 20);
    }

    /**
     * Encodes and then decodes from the same buffer, so an exception on either side reaches
     * assertThrows.
     */
    private static ScanReport trip(ScanReport report) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        ScanReport.CODEC.encode(buffer, report);
        return ScanReport.CODEC.decode(buffer);
    }

    @Test
    void panelSurvivesTheTripAndBadCountsOrDimensionsAreRefused() {
        ScanReport report = report(2, 2);
        assertEquals(report, trip(report));
        // 65 rows throw, and so do 3 columns, while 2 rows in 2 columns come back equal.
        assertThrows(IllegalArgumentException.class, () -> trip(report(65, 1)));
        assertThrows(IllegalArgumentException.class, () -> trip(report(1, 3)));
    }
}
