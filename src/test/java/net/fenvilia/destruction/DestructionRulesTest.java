/*
 * Tests the data-driven destruction rules. Shapes and policies are decoded from JSON with codec
 * defaults and range checks. Shapes are laid in a frame built from an origin and an aim, policies
 * scale strength by distance from the centre and decide which block states that strength may
 * break, and BlockDestruction.allowsIgnition picks which blocks ignite from the position, a seed
 * and a chance.
 */
package net.fenvilia.destruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The data-driven destruction shapes and policies that abilities read, and their admission rules. */
class DestructionRulesTest {
    /**
     * Parses the text as a single JSON object, so each case reads like the data files the codecs
     * accept.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void policyCodecFillsDefaultsAndRejectsOutOfRangeValues() {
        // An empty object must decode to the full default policy: a 256-block cap and no falloff.
        DestructionPolicy empty = DestructionPolicy.CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
        assertEquals(new DestructionPolicy(false, true, 256, 1F, 0F, false, DestructionFalloff.NONE), empty);
        DestructionPolicy radial = DestructionPolicy.CODEC.parse(JsonOps.INSTANCE,
                json("{\"max_blocks\":12,\"falloff\":{\"mode\":\"radial\",\"edge_strength\":0.5}}")).getOrThrow();
        // Fields left out take defaults: the falloff keeps a 0.2 core radius because only
        // edge_strength was given.
        assertEquals(12, radial.maxBlocks());
        assertEquals(new DestructionFalloff("radial", 0.2D, 0.5D), radial.falloff());
        // A cap of zero is out of range, so parsing fails instead of clamping.
        assertTrue(DestructionPolicy.CODEC.parse(JsonOps.INSTANCE, json("{\"max_blocks\":0}")).isError());
        assertTrue(DestructionPolicy.CODEC.parse(JsonOps.INSTANCE, json("{\"falloff\":{\"mode\":\"spiral\"}}")).isError());
        // A falloff object with no mode is rejected even when its other fields are valid.
        assertTrue(DestructionPolicy.CODEC.parse(JsonOps.INSTANCE, json("{\"falloff\":{\"core_radius\":1}}")).isError());
    }

    @Test
    void shapeCodecRejectsUnknownTypesAndFillsExtents() {
        DestructionShape cone = DestructionShape.CODEC.parse(JsonOps.INSTANCE, json("{\"type\":\"cone\",\"length\":8}")).getOrThrow();
        // The two extents left out default to 1, and the given length becomes the third component.
        assertEquals(new DestructionShape("cone", 1D, 1D, 8D), cone);
        assertTrue(DestructionShape.CODEC.parse(JsonOps.INSTANCE, json("{\"type\":\"torus\"}")).isError());
        // A length of 65 is over the shape codec's upper bound, so the parse is an error.
        assertTrue(DestructionShape.CODEC.parse(JsonOps.INSTANCE, json("{\"type\":\"box\",\"length\":65}")).isError());
    }

    @Test
    void hemisphereStaysLevelAndOpenUpwardWhateverTheAim() {
        // Each extent of 4 spans the whole dome, so its radius is 2: y 1.5 is inside and y 2.5 is
        // past the top.
        DestructionShape dome = new DestructionShape("hemisphere", 4D, 4D, 4D);
        // Aimed straight down: the frame falls back to a level +Z forward, so the upper half is kept.
        DestructionShape.Frame frame = dome.frame(Vec3.ZERO, new Vec3(0D, -1D, 0D));
        assertTrue(dome.contains(new Vec3(0D, 1.5D, 0D), frame));
        assertFalse(dome.contains(new Vec3(0D, -1.5D, 0D), frame));
        assertFalse(dome.contains(new Vec3(0D, 2.5D, 0D), frame));
    }

    @Test
    void coneWidensFromItsApexAndEndsAtItsLength() {
        // The cone's radius grows linearly from 0 at the apex to 2 at x 10. At x 2 that gives 0.4,
        // so offset 1.5 is outside, and at x 9 it gives 1.8, so 1.5 is inside.
        DestructionShape cone = new DestructionShape("cone", 4D, 4D, 10D);
        DestructionShape.Frame frame = cone.frame(Vec3.ZERO, new Vec3(1D, 0D, 0D));
        // Sideways offset 1.5 is outside near the apex but inside near the base (radius 2 at x = 10).
        assertFalse(cone.contains(new Vec3(2D, 0D, 1.5D), frame));
        assertTrue(cone.contains(new Vec3(9D, 0D, 1.5D), frame));
        // Points behind the apex or past the length are outside whatever their sideways offset.
        assertFalse(cone.contains(new Vec3(-0.5D, 0D, 0D), frame));
        assertFalse(cone.contains(new Vec3(10.5D, 0D, 0D), frame));
    }

    @Test
    void radialFalloffKeepsTheCoreAndWeakensTowardTheEdge() {
        // Extents of 10 give a radius of 5, so offsets are read as fractions of 5. The policy's
        // core radius is 0.2 and its edge strength 0.25.
        DestructionShape sphere = new DestructionShape("sphere", 10D, 10D, 10D);
        DestructionShape.Frame frame = sphere.frame(Vec3.ZERO, new Vec3(0D, 0D, 1D));
        DestructionPolicy policy = new DestructionPolicy(false, true, 256, 1F, 0F, false,
                new DestructionFalloff("radial", 0.2D, 0.25D));
        // 0.4 / 5 = 0.08, inside the 0.2 core, so the full base strength of 8 comes back.
        assertEquals(8F, policy.localStrength(8F, new Vec3(0.4D, 0D, 0D), sphere, frame));
        // Distance 0.6 of the radius: halfway from core to edge, 8 × 0.625.
        assertEquals(5F, policy.localStrength(8F, new Vec3(3D, 0D, 0D), sphere, frame), 1e-4F);
        // Beyond the edge the strength never falls below base × edge strength.
        assertEquals(2F, policy.localStrength(8F, new Vec3(0D, 9D, 0D), sphere, frame), 1e-4F);
        // The three-argument constructor gives a policy with no falloff, so the base strength is
        // returned at any distance.
        assertEquals(8F, new DestructionPolicy(false, true, 4).localStrength(8F, new Vec3(4D, 0D, 0D), sphere, frame));
    }

    @Test
    void policyAllowsOnlyBlocksItsStrengthCanBreak() {
        // Checks the strength rule against a stone-like block of hardness 1.5. The strict policy
        // needs at least the hardness, and a NaN strength fails the comparison.
        var level = new MinecraftServer().overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        DestructionPolicy strict = new DestructionPolicy(false, true, 256);
        DestructionPolicy unbreakable = new DestructionPolicy(true, true, 256);
        var stone = new Block(BlockBehaviour.Properties.of().strength(1.5F, 6F)).defaultBlockState();
        var barrier = Blocks.BARRIER.defaultBlockState();
        assertTrue(strict.allows(stone, level, pos, 1.5F));
        assertFalse(strict.allows(stone, level, pos, 1.4F));
        assertFalse(strict.allows(stone, level, pos, Float.NaN));
        // Barrier is unbreakable in vanilla, so a strict policy refuses it at any strength.
        assertFalse(strict.allows(barrier, level, pos, 1000F));
        // With the first flag set, the barrier is admitted even at zero strength. Bedrock and air
        // are still refused.
        assertTrue(unbreakable.allows(barrier, level, pos, 0F));
        assertFalse(unbreakable.allows(Blocks.BEDROCK.defaultBlockState(), level, pos, 1000F));
        assertFalse(unbreakable.allows(Blocks.AIR.defaultBlockState(), level, pos, 1000F));
    }

    @Test
    void ignitionCoverageIsStablePerBlockAndBoundedByItsEnds() {
        // Runs 1000 positions with seed 42. Chance 0 never ignites, chance 1 always does, and
        // chance 0.5 must give the same answer twice for a block.
        int lit = 0;
        for (int x = 0; x < 1000; x++) {
            BlockPos pos = new BlockPos(x, 64, x * 7);
            assertFalse(BlockDestruction.allowsIgnition(pos, 42L, 0F));
            assertTrue(BlockDestruction.allowsIgnition(pos, 42L, 1F));
            boolean once = BlockDestruction.allowsIgnition(pos, 42L, 0.5F);
            assertEquals(once, BlockDestruction.allowsIgnition(pos, 42L, 0.5F));
            if (once) lit++;
        }
        // The 0.5 chance must light roughly half the blocks, so the hash behind it cannot be
        // constant or heavily biased.
        assertTrue(lit > 400 && lit < 600, "about half the blocks ignite: " + lit);
    }
}
