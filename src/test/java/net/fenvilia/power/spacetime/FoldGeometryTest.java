/*
 * Checks FoldGeometry, where a Plane is a center with a yaw and a pitch that gives a normal, an up
 * vector and a segment-crossing test for its opening. A Link carries points and directions from
 * one plane onto another and has an inverse that maps them back. The last test checks that block
 * faces and steep planes snap to the grid, and that CODEC round-trips a plane and rejects a pitch
 * past vertical. near compares vectors within 1e-6, so small rotation error does not fail an exact
 * equality.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FoldGeometryTest {
    private static void near(Vec3 expected, Vec3 actual) {
        assertEquals(0, expected.distanceTo(actual), 1.0E-6, () -> expected + " vs " + actual);
    }

    @Test
    void aLinkCarriesPointsAndMotionFromOnePlaneThroughTheOther() {
        var from = new FoldGeometry.Plane(new Vec3(0, 64, 0), 0, 0);
        // The second plane is yawed 90 degrees and moved to another place, so the link must rotate
        // as well as translate.
        var to = new FoldGeometry.Plane(new Vec3(100, 70, 0), -90, 0);
        var link = new FoldGeometry.Link(from, to);
        // Walking into the first opening (along its normal) leaves the second one against its normal.
        near(to.normal().scale(-1), link.direction(from.normal()));
        near(to.up(), link.direction(from.up()));
        near(to.center(), link.point(from.center()));
        // An off-center point sent through the link and then back through the inverse must land
        // where it started.
        near(new Vec3(0, 64.5, -0.25), link.inverse().point(link.point(new Vec3(0, 64.5, -0.25))));
    }

    @Test
    void onlyASegmentThroughTheOpeningCrossesIt() {
        var plane = new FoldGeometry.Plane(new Vec3(0, 64, 0), 0, 0);
        // The segment from z=-1 to z=1 at x=0.5 pierces the yaw-0 plane at z=0, so the crossing
        // point is (0.5, 64, 0).
        near(new Vec3(0.5, 64, 0), plane.crossing(new Vec3(0.5, 64, -1), new Vec3(0.5, 64, 1)).orElseThrow());
        // Beside the 3x3 opening, parallel to it, or not reaching it.
        assertTrue(plane.crossing(new Vec3(2, 64, -1), new Vec3(2, 64, 1)).isEmpty());
        assertTrue(plane.crossing(new Vec3(0, 64, 1), new Vec3(0, 65, 1)).isEmpty());
        assertTrue(plane.crossing(new Vec3(0, 64, -2), new Vec3(0, 64, -1)).isEmpty());
    }

    @Test
    void facesAndSteepPlanesSnapToTheGridAndSavedPlanesStayUpright() {
        // onFace ignores the yaw argument here: UP gives a straight-up normal even with yaw 37.
        near(new Vec3(0, 1, 0), FoldGeometry.Plane.onFace(Vec3.ZERO, Direction.UP, 37).normal());
        near(new Vec3(1, 0, 0), FoldGeometry.Plane.onFace(Vec3.ZERO, Direction.EAST, 0).normal());
        // Yaw 100 becomes 90 and the steep pitch -70 becomes -90, while the shallow pitch 30 on
        // the next check becomes 0.
        var steep = new FoldGeometry.Plane(Vec3.ZERO, 100, -70).aligned();
        assertEquals(90, steep.yaw());
        assertEquals(-90, steep.pitch());
        assertEquals(0, new FoldGeometry.Plane(Vec3.ZERO, 10, 30).aligned().pitch());
        // Saved planes read back unchanged; a pitch beyond vertical is refused.
        var plane = new FoldGeometry.Plane(new Vec3(1.5, 64, -3), 45, -30);
        var json = FoldGeometry.Plane.CODEC.encodeStart(JsonOps.INSTANCE, plane).getOrThrow();
        assertEquals(plane, FoldGeometry.Plane.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
        // A pitch of 95 lies past vertical, so parsing it yields an error.
        var tooSteep = JsonParser.parseString("{\"center\":[0,0,0],\"yaw\":0,\"pitch\":95}");
        assertTrue(FoldGeometry.Plane.CODEC.parse(JsonOps.INSTANCE, tooSteep).error().isPresent());
    }
}
