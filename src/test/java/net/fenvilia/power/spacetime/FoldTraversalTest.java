/*
 * Checks FoldTraversal.aperture, which turns a plane into the box cut out for passing through it,
 * and checks that equal planes get back the very same aperture instance.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FoldTraversalTest {
    private static double[] box(AABB box) {
        return new double[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
    }

    @Test
    void anOpeningIsCutDeeperAlongItsNormalForFloorsThanForWalls() {
        var wall = new FoldGeometry.Plane(new Vec3(0, 64, 0), 0, 0);
        // For a yaw-0 wall at (0, 64, 0), the box reaches 1.5 each way in x and y (the 3x3
        // opening) and 0.55 each way along its z normal.
        assertArrayEquals(new double[] {-1.5, 62.5, -0.55, 1.5, 65.5, 0.55}, box(FoldTraversal.aperture(wall).bounds()), 1e-6);
        // A tilted plane is cut as its aligned (here: flat) form.
        var floor = new FoldGeometry.Plane(new Vec3(0, 64, 0), 0, -80);
        // The flattened form is 3x3 in x and z, and reaches 1.05 above and below y=64 along its
        // vertical normal.
        assertArrayEquals(new double[] {-1.5, 62.95, -1.5, 1.5, 65.05, 1.5}, box(FoldTraversal.aperture(floor).bounds()), 1e-6);
        // A plane built separately but equal gives the same instance, so aperture results are
        // reused.
        assertSame(FoldTraversal.aperture(wall), FoldTraversal.aperture(new FoldGeometry.Plane(new Vec3(0, 64, 0), 0, 0)));
    }
}
