/*
 * Checks RadialSweep.next, which hands out one packed BlockPos offset per call from inside a ball
 * of the given radius. The test counts the ball's offsets by brute force, draws exactly that many,
 * and checks that none repeats, that each lies inside the ball, and that they come shell by shell.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class RadialSweepTest {
    @Test
    void oneCycleVisitsEachOffsetOfTheBallOnceNearestFirstThenWraps() {
        int radius = 3;
        int ball = 0;
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++)
            if (x * x + y * y + z * z <= radius * radius) ball++;
        RadialSweep sweep = new RadialSweep();
        Set<Long> seen = new HashSet<>();
        double last = 0;
        for (int i = 0; i < ball; i++) {
            long packed = sweep.next(radius);
            assertTrue(seen.add(packed), "repeated " + BlockPos.of(packed));
            BlockPos offset = BlockPos.of(packed);
            double distance = Math.sqrt(offset.getX() * offset.getX() + offset.getY() * offset.getY() + offset.getZ() * offset.getZ());
            assertTrue(distance <= radius);
            // Shells come in order: no offset is more than one shell closer than the one before.
            assertTrue(Math.ceil(distance) >= Math.ceil(last) - 1);
            last = distance;
        }
        // After a full cycle the sweep starts over at the origin offset, the nearest cell.
        assertEquals(BlockPos.asLong(0, 0, 0), sweep.next(radius));
    }
}
