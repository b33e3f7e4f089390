/*
 * Checks the clamped smoothing curve and how the grasp, seat and release timings scale with how
 * quickly the panels are carried.
 */
package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class DressingVisualsTest {
    @Test
    void smoothIsClampedAndSymmetric() {
        // Outside the range 2 to 4 the curve clamps to 0 below and 1 above; at the midpoint, 3, it
        // gives exactly 0.5.
        assertEquals(0.0, DressingVisuals.smooth(2.0, 4.0, 1.0));
        assertEquals(1.0, DressingVisuals.smooth(2.0, 4.0, 5.0));
        assertEquals(0.5, DressingVisuals.smooth(2.0, 4.0, 3.0), 1e-9);
    }

    @Test
    void timingScalesWithTheShortestCarry() {
        // The standard panel set gives timings of 1, 0.45 and 0.25.
        DressingVisuals.Timing standard = DressingVisuals.timing(DressingPanels.ALL);
        assertEquals(1.0, standard.grasp(), 1e-9);
        assertEquals(0.45, standard.seat(), 1e-9);
        assertEquals(0.25, standard.releaseStart(), 1e-9);
        DressingPanels.Panel quick = new DressingPanels.Panel(1, "bone", "body", 10, 11.75, 0, 0, 0, 0, 0, 0, 0, 9);
        // With only this quicker panel, grasp and seat are both halved: 0.45 becomes 0.225.
        DressingVisuals.Timing halved = DressingVisuals.timing(List.of(quick));
        assertEquals(0.5, halved.grasp(), 1e-9);
        assertEquals(0.225, halved.seat(), 1e-9);
    }
}
