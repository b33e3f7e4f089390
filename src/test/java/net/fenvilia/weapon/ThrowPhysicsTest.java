package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ThrowPhysicsTest {
    @Test
    void aimedVelocityTakesTheFlatArcAndFallsBackToAStraightShotOutOfReach() {
        Vec3 origin = new Vec3(0, 64, 0);
        Vec3 target = new Vec3(20, 64, 0);
        double speed = 2.5, g = 0.05;
        Vec3 v = ThrowPhysics.aimedVelocity(origin, target, speed, g);
        // Only the direction is solved for; the speed is kept.
        assertEquals(speed, v.length(), 1e-9);
        // Drag-free ballistic flight lands on the target's height at its distance.
        double time = 20 / v.x;
        assertEquals(0, v.y * time - g * time * time / 2, 1e-6);
        assertTrue(v.y > 0 && v.y < v.x, "the lower of the two arcs");
        // Too far for this speed: straight at the target.
        Vec3 far = new Vec3(500, 70, 0);
        // Reach on level ground is at most 2.5² / 0.05 = 125 blocks, far short of 500.
        assertEquals(0, ThrowPhysics.aimedVelocity(origin, far, speed, g).normalize()
                .subtract(far.subtract(origin).normalize()).length(), 1e-9);
    }

    @Test
    void steeringTurnsAtMostTheGivenAngleAndKeepsSpeed() {
        Vec3 velocity = new Vec3(2, 0, 0);
        // The target is 90 degrees off, so the turn is capped at 0.1 radians.
        Vec3 turned = ThrowPhysics.steer(velocity, new Vec3(0, 0, 1), 0.1);
        assertEquals(2, turned.length(), 1e-9);
        assertEquals(0.1, Math.acos(turned.normalize().dot(new Vec3(1, 0, 0))), 1e-9);
        assertTrue(turned.z > 0);
        // Within reach it snaps onto the target direction.
        Vec3 snapped = ThrowPhysics.steer(velocity, new Vec3(1, 0.05, 0), 0.1);
        assertEquals(0, snapped.normalize().subtract(new Vec3(1, 0.05, 0).normalize()).length(), 1e-9);
        // Straight backwards gives no plane to turn in.
        assertEquals(velocity, ThrowPhysics.steer(velocity, new Vec3(-1, 0, 0), 0.1));
    }
}
