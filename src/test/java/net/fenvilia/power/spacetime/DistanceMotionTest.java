/*
 * Checks DistanceMotion, which binds an entity to anchor points and removes the part of a move
 * that would bring it closer to an active anchor. bind returns a link whose active flag decides
 * whether anchors publishes its anchor and whether constrain applies it, and close removes the
 * link. moved puts the entity back when a position change still ends closer, and teleported closes
 * every link once the entity is found away from where its last move left it.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DistanceMotionTest {
    private static final Vec3 ANCHOR = new Vec3(0, 64, 0);

    /**
     * The stand starts at x=1, one block from ANCHOR along x, so a move along -x points straight
     * inward and a move along +x points straight outward.
     */
    private static ArmorStand stand() {
        var level = TestGame.server().overworld();
        ArmorStand stand = new ArmorStand(level, 1, 64, 0);
        level.addFreshEntity(stand);
        return stand;
    }

    @Test
    void anActiveLinkStripsOnlyTheInwardPartOfAMove() {
        ArmorStand stand = stand();
        var link = DistanceMotion.bind(stand, ANCHOR);
        // A bound but inactive link publishes no anchor and constrains nothing.
        assertEquals(new Vec3(-1, 1, 0), DistanceMotion.constrain(stand, new Vec3(-1, 1, 0)));
        link.active(true);
        assertEquals(List.of(ANCHOR), DistanceMotion.anchors(stand));
        // Example: (-1, 1, 0) has an inward x part of -1, which is dropped, leaving only the
        // upward (0, 1, 0).
        assertEquals(new Vec3(0, 1, 0), DistanceMotion.constrain(stand, new Vec3(-1, 1, 0)));
        // A purely outward move passes through unchanged.
        assertEquals(new Vec3(1, 0, 0), DistanceMotion.constrain(stand, new Vec3(1, 0, 0)));
        link.close();
        assertTrue(DistanceMotion.anchors(stand).isEmpty());
        // Once the link is closed, an inward move passes again.
        assertEquals(new Vec3(-1, 0, 0), DistanceMotion.constrain(stand, new Vec3(-1, 0, 0)));
    }

    @Test
    void aMoveThatStillEndsCloserIsUndone() {
        ArmorStand stand = stand();
        DistanceMotion.bind(stand, ANCHOR).active(true);
        DistanceMotion.constrain(stand, new Vec3(0, 0, 1));
        // Setting x to 0.5 leaves the stand at distance 0.5 instead of 1, so moved must return it
        // to (1, 64, 0).
        stand.setPos(0.5, 64, 0);
        DistanceMotion.moved(stand);
        assertEquals(new Vec3(1, 64, 0), stand.position());
        DistanceMotion.release(stand);
    }

    @Test
    void aTeleportReleasesEveryLink() {
        ArmorStand stand = stand();
        var first = DistanceMotion.bind(stand, ANCHOR);
        var second = DistanceMotion.bind(stand, new Vec3(5, 64, 0));
        first.active(true);
        second.active(true);
        assertEquals(2, DistanceMotion.anchors(stand).size());
        // Staying where the last move left it is no teleport.
        DistanceMotion.teleported(stand);
        assertEquals(2, DistanceMotion.anchors(stand).size());
        // Jumping 40 blocks on two axes without a tracked move counts as a teleport, so both links
        // close in one call.
        stand.setPos(40, 64, 40);
        DistanceMotion.teleported(stand);
        assertTrue(first.closed() && second.closed());
        assertTrue(DistanceMotion.anchors(stand).isEmpty());
    }
}
