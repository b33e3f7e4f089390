/*
 * Checks the block geometry of CryogenicSpread: rings around a center that together tile a disk,
 * and a beam patch whose radius grows with age.
 */
package net.fenvilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CryogenicSpreadTest {
    @Test
    void ringsCoverTheDiskOnceEach() {
        BlockPos center = new BlockPos(10, 64, -3);
        Set<BlockPos> seen = new HashSet<>();
        int total = 0;
        // Rings 0 to 4 are gathered both as a running count and as a set; equal sizes mean no
        // block appears in two rings.
        for (int r = 0; r <= 4; r++) {
            List<BlockPos> ring = CryogenicSpread.ring(center, r);
            total += ring.size();
            seen.addAll(ring);
        }
        int disk = 0;
        // The disk of radius 4 holds 49 columns: 9 + 2·7 + 2·7 + 2·5 + 2·1 for x = 0, ±1, ±2, ±3,
        // ±4.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) if (x * x + z * z <= 16) disk++;
        assertEquals(disk, seen.size());
        assertEquals(disk, total);
        assertEquals(List.of(center), CryogenicSpread.ring(center, 0));
    }

    @Test
    void beamPatchGrowsWithAgeUpToItsLimit() {
        assertEquals(0, CryogenicSpread.beamRadius(0));
        assertEquals(0, CryogenicSpread.beamRadius(CryogenicSpread.BEAM_TICKS_PER_BLOCK - 1));
        // One block of radius per BEAM_TICKS_PER_BLOCK ticks, capped at BEAM_RADIUS however old
        // the beam is.
        assertEquals(1, CryogenicSpread.beamRadius(CryogenicSpread.BEAM_TICKS_PER_BLOCK));
        assertEquals(CryogenicSpread.BEAM_RADIUS, CryogenicSpread.beamRadius(10_000));
    }
}
