/*
 * Checks MechanicalArmKinematics on the chain from AppendageRigTest.arm(). The tests cover solving
 * with a contact direction that the last segment must follow, searching for the smallest stretch
 * that reaches a target within a maximum, and the closest-point distance between segments.
 */
package net.fenvilia.power.appendage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MechanicalArmKinematicsTest {
    /**
     * UP is +z in the arm's frame, used here as the direction along which the tip meets the
     * target.
     */
    private static final Vec3 UP = new Vec3(0, 0, 1);

    @Test
    void theArmPlacesItsTipOnTheTargetAlongTheContactDirection() {
        var chain = AppendageRigTest.arm();
        var target = new Vec3(4, 0, 10);
        var pose = MechanicalArmKinematics.solve(chain, target, UP, null, 64);
        assertTrue(pose.reached());
        assertEquals(0, pose.error(), 1.0E-3);
        // The last segment points along the contact direction; root and elbow do not move.
        Vec3 last = pose.points().get(4).subtract(pose.points().get(3));
        assertEquals(0, last.normalize().distanceTo(UP), 1.0E-6);
        assertEquals(new Vec3(0, 0, 4), pose.points().get(1));
        // A zero contact direction has no direction at all and is refused.
        assertThrows(IllegalArgumentException.class, () -> MechanicalArmKinematics.solve(chain, target, Vec3.ZERO, null, 64));
    }

    @Test
    void theArmExtendsJustEnoughToReachAndNoFurtherThanItsMaximum() {
        var chain = AppendageRigTest.arm();
        // At scale 1 the wrist falls one block short; the next step (1.23) reaches.
        var target = new Vec3(9, 0, 14.8);
        // Scales from 1 up to the maximum 2 are tried, and the first that reaches is kept.
        var extended = MechanicalArmKinematics.solveExtended(chain, target, UP, null, 1, 2, 64);
        assertEquals(1.23, extended.scale(), 1.0E-9);
        assertTrue(extended.pose().reached());
        // With the maximum also 1, no stretch is allowed, so the scale stays 1 and the target is
        // missed.
        var capped = MechanicalArmKinematics.solveExtended(chain, target, UP, null, 1, 1, 64);
        assertEquals(1, capped.scale());
        assertFalse(capped.pose().reached());
        // extension returns 1 for a target already in reach, and the cap of 4 for one far out of
        // reach.
        assertEquals(1, MechanicalArmKinematics.extension(chain, new Vec3(0, 0, 5), 4));
        assertEquals(4, MechanicalArmKinematics.extension(chain, new Vec3(0, 0, 500), 4));
        // A factor below 1 would shrink the arm and is refused.
        assertThrows(IllegalArgumentException.class, () -> MechanicalArmKinematics.stretched(chain, 0.5));
    }

    @Test
    void segmentDistanceMeasuresTheClosestPoints() {
        Vec3 o = Vec3.ZERO;
        // Crossing, parallel and end-to-end segments, and a point against a segment.
        assertEquals(0, MechanicalArmKinematics.squaredDistanceSegmentSegment(new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, -1, 0), new Vec3(0, 1, 0)), 1.0E-12);
        // The segments are parallel, 2 apart in y and overlapping in x, so 2² = 4.
        assertEquals(4, MechanicalArmKinematics.squaredDistanceSegmentSegment(o, new Vec3(4, 0, 0), new Vec3(1, 2, 0), new Vec3(3, 2, 0)), 1.0E-12);
        // The segments lie end to end on the x axis with a gap from 1 to 4, so 3² = 9.
        assertEquals(9, MechanicalArmKinematics.squaredDistanceSegmentSegment(o, new Vec3(1, 0, 0), new Vec3(4, 0, 0), new Vec3(6, 0, 0)), 1.0E-12);
        // The first segment is the single point (2,1,0), which is 1 above the x-axis segment, so
        // 1² = 1.
        assertEquals(1, MechanicalArmKinematics.squaredDistanceSegmentSegment(new Vec3(2, 1, 0), new Vec3(2, 1, 0), o, new Vec3(4, 0, 0)), 1.0E-12);
    }
}
