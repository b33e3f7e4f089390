/*
 * Checks RicochetAssist.redirect, which turns a reflected velocity onto a planned direction while
 * keeping its length, and the string encoding of a Plan. redirect returns the very same vector
 * when it declines, so the cases are told apart with assertSame and assertNotSame.
 */
package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RicochetAssistTest {
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Test
    void redirectTurnsOntoThePlannedStepWithinTheAngleAndDeclinesOtherwise() {
        Vec3 reflected = new Vec3(2, 0.4, 0);
        // The planned direction (1, 0.3, 0) is about 5 degrees from (2, 0.4, 0), within the 15
        // allowed, so the result points along it at the reflected speed.
        Vec3 adjusted = RicochetAssist.redirect(reflected, new Vec3(1, 0.3, 0), UP, 15);
        assertNotSame(reflected, adjusted);
        assertEquals(reflected.length(), adjusted.length(), 1e-9);
        assertEquals(0, adjusted.normalize().subtract(new Vec3(1, 0.3, 0).normalize()).length(), 1e-9);
        // More than 15 degrees off, or back into the face: the same instance comes back.
        assertSame(reflected, RicochetAssist.redirect(reflected, new Vec3(1, 1, 0), UP, 15));
        assertSame(reflected, RicochetAssist.redirect(reflected, new Vec3(1, -0.1, 0), UP, 45));
    }

    @Test
    void planSurvivesEncodingAndBadInputDecodesToNull() {
        RicochetAssist.Plan plan = new RicochetAssist.Plan(true, UUID.randomUUID(), new Vec3(0, 0, 1),
                List.of(new RicochetAssist.Step(new BlockPos(3, 64, 9), Direction.NORTH, new Vec3(0.5, 0, -1).normalize())),
                List.of(new Vec3(0, 65.5, 0), new Vec3(0, 65.5, 8.5), new Vec3(4, 65.5, 1)), new Vec3(0, 65.5, 8.5));
        assertEquals(plan, RicochetAssist.Plan.decode(plan.encode()));
        assertNull(RicochetAssist.Plan.decode(""));
        assertNull(RicochetAssist.Plan.decode("{not a plan"));
    }
}
