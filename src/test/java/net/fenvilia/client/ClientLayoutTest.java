package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The pure layout rules screens and HUDs size themselves by. */
class ClientLayoutTest {
    @Test
    void canvasShrinksToFitWithAMarginButNeverGrows() {
        // 208 by 308, less the 8-pixel margin, leaves 200 by 300. Against the 300 by 200 canvas,
        // the tighter side gives 200/300.
        assertEquals(200F / 300F, UIScaling.fitScale(208, 308, 300, 200), 1e-6);
        // A large window caps the scale at 1.
        assertEquals(1F, UIScaling.fitScale(1920, 1080, 300, 200));
        // A window smaller than the margin still yields a positive scale.
        assertEquals(1F / 300F, UIScaling.fitScale(4, 4, 300, 200), 1e-6);
    }

    @Test
    void energyBarShowsAnyChargeAndCapsOvercharge() {
        // Any charge shows at least 1 pixel, where 1/1000 of 170 would round to 0. 500 of 1000
        // gives 85, overcharge stops at the full 170, and zero capacity gives 0 instead of
        // dividing.
        assertEquals(1, ElectricalHudGeometry.fillWidth(1, 1000, 170));
        assertEquals(85, ElectricalHudGeometry.fillWidth(500, 1000, 170));
        assertEquals(170, ElectricalHudGeometry.fillWidth(2000, 1000, 170));
        assertEquals(0, ElectricalHudGeometry.fillWidth(0, 1000, 170));
        assertEquals(0, ElectricalHudGeometry.fillWidth(10, 0, 170));
    }
}
