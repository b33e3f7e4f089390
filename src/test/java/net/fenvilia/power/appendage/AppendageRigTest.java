/*
 * Checks AppendageRig's JSON codec, its solver and its stretch helper. arm() builds the four-joint
 * chain that the solver tests use, and MechanicalArmKinematicsTest uses it too. solve keeps the
 * root and the first segment fixed and bends the rest toward the target.
 */
package net.fenvilia.power.appendage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AppendageRigTest {
    private static final String JOINT = "{\"offset\":[0,0,4],\"rotation\":[0,0,0]}";
    private static final String ROOT = "{\"offset\":[0,0,0],\"rotation\":[0,0,0]}";

    /**
     * Both ways a rig can be refused count as false here: an error result from parse, and an
     * IllegalArgumentException thrown while parsing.
     */
    private static boolean decodes(String json) {
        try {
            return AppendageRig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().isPresent();
        } catch (IllegalArgumentException refused) {
            return false;
        }
    }

    /**
     * The root is at the origin, then three joints each 4 along z, then a tip of 2. That makes
     * five points, and 10 blocks of reach beyond the fixed first segment.
     */
    static AppendageRig.Chain arm() {
        var joint = new AppendageRig.Joint(new Vec3(0, 0, 4), Vec3.ZERO);
        return new AppendageRig.Chain(List.of(new AppendageRig.Joint(Vec3.ZERO, Vec3.ZERO), joint, joint, joint), new Vec3(0, 0, 2));
    }

    @Test
    void aRigDecodesFromTheAbilityJsonAndRefusesBrokenChains() {
        var rig = AppendageRig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"chains\":[{\"joints\":[" + ROOT + "," + JOINT + "],\"tip\":[0,0,2]}]}")).getOrThrow();
        // A rig with no modelRoot given gets body.
        assertEquals("body", rig.modelRoot());
        assertEquals(new Vec3(0, 0, 4), rig.chains().getFirst().joints().get(1).offset());
        // One joint, a zero-length segment after the root, a zero tip and no chains are all refused.
        assertFalse(decodes("{\"chains\":[{\"joints\":[" + ROOT + "],\"tip\":[0,0,2]}]}"));
        assertFalse(decodes("{\"chains\":[{\"joints\":[" + ROOT + "," + ROOT + "],\"tip\":[0,0,2]}]}"));
        assertFalse(decodes("{\"chains\":[{\"joints\":[" + ROOT + "," + JOINT + "],\"tip\":[0,0,0]}]}"));
        assertFalse(decodes("{\"chains\":[]}"));
    }

    @Test
    void aReachableTargetIsReachedWithTheFirstSegmentHeld() {
        // The target (5,0,8) is √(25+16) ≈ 6.4 from the first segment's end at (0,0,4), within the
        // 10 blocks of reach, so it is reached.
        var pose = AppendageRig.solve(arm(), new Vec3(5, 0, 8));
        assertTrue(pose.reached());
        // Point 4 is the tip.
        assertEquals(0, pose.points().get(4).distanceTo(new Vec3(5, 0, 8)), 0.05);
        assertEquals(Vec3.ZERO, pose.points().get(0));
        assertEquals(new Vec3(0, 0, 4), pose.points().get(1));
        // Every segment keeps its length.
        for (int i = 1; i < 4; i++)
            assertEquals(i == 3 ? 2 : 4, pose.points().get(i + 1).distanceTo(pose.points().get(i)), 1.0E-4);
    }

    @Test
    void anOutOfReachTargetLaysTheArmStraightTowardIt() {
        // The target is 30 from (0,0,4), beyond the 10 blocks of reach, so the tip stops at
        // (0,10,4) and the error is 30 − 10 = 20.
        var pose = AppendageRig.solve(arm(), new Vec3(0, 30, 4));
        assertFalse(pose.reached());
        // The first segment stays; the other ten blocks of arm point from its end at the target.
        assertEquals(0, new Vec3(0, 10, 4).distanceTo(pose.points().get(4)), 1.0E-6);
        assertEquals(20, pose.error(), 1.0E-6);
        // Stretching scales every segment after the root offset.
        var long_ = AppendageRig.stretched(arm(), 2);
        assertEquals(new Vec3(0, 0, 8), long_.joints().get(1).offset());
        assertEquals(Vec3.ZERO, long_.joints().get(0).offset());
        // From the first joint's end at (0,0,8), the target (0,18,8) lies 18 away, which the
        // doubled segments can reach.
        assertTrue(AppendageRig.solve(long_, new Vec3(0, 18, 8)).reached());
    }
}
