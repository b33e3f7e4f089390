/*
 * Checks Ammunition.direction, which gives the unit flight direction of pellet i of n within a
 * spread cone around an aim vector.
 */
package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AmmunitionTest {
    @Test
    void pelletsSpreadInsideTheConeEvenForAStraightDownAim() {
        // One aim is horizontal; the other points straight down, where the results are also
        // checked for NaN.
        for (Vec3 aim : new Vec3[] {new Vec3(0, 0, 3), new Vec3(0, -1, 0)}) {
            Set<Vec3> seen = new HashSet<>();
            for (int i = 0; i < 8; i++) {
                // This is pellet i of 8 in a 10 degree cone.
                Vec3 d = Ammunition.direction(aim, i, 8, 10, 0.7);
                assertEquals(1, d.length(), 1e-9);
                assertFalse(Double.isNaN(d.x));
                double angle = Math.toDegrees(Math.acos(d.dot(aim.normalize())));
                // Every pellet must leave the aim line by more than 0 and at most 10 degrees, with
                // a 1e-9 rounding allowance.
                assertTrue(angle > 0 && angle <= 10 + 1e-9, "angle " + angle);
                seen.add(d);
            }
            // All eight directions must be distinct.
            assertEquals(8, seen.size());
        }
        // Without spread every pellet flies along the aim.
        assertEquals(0, Ammunition.direction(new Vec3(1, 2, 3), 5, 6, 0, 1).subtract(new Vec3(1, 2, 3).normalize()).length(), 1e-9);
    }
}
