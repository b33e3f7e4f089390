/*
 * Hands out packed block offsets one per call: the origin first, then shell s = 1, 2, … in turn,
 * each shell holding exactly the offsets with (s−1)² < x²+y²+z² ≤ s². The fields keep next's place
 * between calls, so a caller can spread a sweep over many calls. Once the shell past radius is
 * done, next starts again at the origin, and reset forces that restart.
 */
package net.fenvilia.power.spacetime;

import net.minecraft.core.BlockPos;

/** Enumerates block offsets shell by shell, starting at the origin and growing out to a radius. */
public final class RadialSweep {
    private int shell;
    private int y;
    private int z;
    private int x;
    private int outer;
    private int inner;
    private boolean row;

    public void reset() {
        shell = 0;
        row = false;
    }

    public long next(int radius) {
        while (true) {
            if (shell == 0) {
                shell = 1;
                z = -1;
                y = -1;
                row = false;
                return BlockPos.asLong(0, 0, 0);
            }
            if (row) {
                // Jumps x over −inner..inner, the part of this row that the previous shell already
                // returned.
                if (inner >= 0 && x >= -inner && x <= inner) x = inner + 1;
                if (x <= outer) return BlockPos.asLong(x++, y, z);
                row = false;
                if (++z > shell) {
                    z = -shell;
                    if (++y > shell) {
                        if (++shell > radius) {
                            shell = 0;
                            continue;
                        }
                        y = z = -shell;
                    }
                }
            }
            int square = shell * shell - y * y - z * z;
            if (square < 0) {
                outer = -1;
                inner = -1;
                x = 0;
                row = true;
                continue;
            }
            outer = (int) Math.floor(Math.sqrt(square));
            int previous = (shell - 1) * (shell - 1) - y * y - z * z;
            inner = previous < 0 ? -1 : (int) Math.floor(Math.sqrt(previous));
            x = -outer;
            row = true;
        }
    }
}
