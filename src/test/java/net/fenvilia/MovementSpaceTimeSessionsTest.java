package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** A player's sessions with the movement, space, time, telekinesis and appendage techniques of the powers. */
class MovementSpaceTimeSessionsTest {
    private static final String STM = "fenvilia:special_power/space_time_manipulation#";

    @Test
    void spaceTimeLocksADistanceSelectsASpaceAndSpeedsTheWorldClock() throws Exception {
        // (A natural-born Space-Time roll is taken off first, so the first key finds no power.)
        String output = FenviliaStartTest.run("/superpower remove fenvilia:special_power/space_time_manipulation Player\n> key " + STM
                + "distance_manipulation\n" + """
                /superpower add fenvilia:special_power/space_time_manipulation
                /fenvilia admin max @s
                /summon minecraft:zombie 0.5 64 6
                """ + "> buy " + STM + "distance_manipulation_dummy\n> key " + STM + "distance_manipulation\n" + """
                > look 5 64 0.5
                """ + "> key " + STM + "space_technique_use\n> release " + STM + "space_technique_use\n" + """
                > look 0.5 65 6
                """ + "> key " + STM + "space_technique_use\n> buy " + STM + "spatial_substitution_dummy\n> key "
                + STM + "spatial_substitution\n> buy " + STM + "time_forward_dummy\n/time query daytime\n> key "
                + STM + "world_time_rate\n> wait 20\n/time query daytime\n", "--op");
        assertTrue(output.contains("Player doesn't have the power fenvilia:special_power/space_time_manipulation"), output);
        assertTrue(output.contains("Anchor selected"), output);
        assertTrue(output.contains("Target selected (1/5)"), output);
        assertTrue(output.contains("Selection: single block"), output);
        Matcher times = Pattern.compile("The time is (\\d+)").matcher(output);
        assertTrue(times.find(), output);
        int before = Integer.parseInt(times.group(1));
        assertTrue(times.find(), output);
        assertTrue(Integer.parseInt(times.group(1)) - before >= 20 * 20, output);
    }

    @Test
    void electrokinesisStepsItsOutputsAndTheOctantDeploysItsArms() throws Exception {
        String e = "fenvilia:special_power/electrokinesis#", o = "fenvilia:cybernetics/octant#";
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/electrokinesis
                """ + "> key " + e + "lightning_bolt\n> key " + e + "output_up\n> wait 2\n> key "
                + e + "energy_transfer\n> key " + e + "intensity_up\n> wait 2\n" + """
                /superpower add fenvilia:cybernetics/octant
                """ + "> key " + o + "deployment\n> wait 25\n> key " + o + "general\n> key " + o + "arm_right\n> wait 1\n"
                + "/data get entity @s \"neoforge:attachments\".\"fenvilia:octant/deployed\"\n", "--op");
        assertTrue(output.contains("Bolt output 2/3 (3,000,000 RF)"), output);
        assertTrue(output.contains("Transfer intensity 2 (225,000 RF per tick)"), output);
        assertTrue(output.contains("Mechanical arms deployed"), output);
        assertTrue(output.contains("Player has the following entity data: {value: 1}"), output);
    }

    @Test
    void telekinesisLeapsAndKillsInAVortexAndARiftBringsThePlayerBack() throws Exception {
        String t = "fenvilia:special_power/telekinesis#";
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/telekinesis
                /fenvilia admin max @s
                """ + "> buy " + t + "force_jump_dummy\n> look 0.5 70 5\n> key " + t + "force_jump\n"
                + "> wait 1\n/data get entity @s Motion\n> buy " + t + "vortex_dummy\n/summon minecraft:zombie 5 64 5\n> key " + t
                + "vortex\n> wait 20\n/data get entity @n[type=zombie] Health\n" + """
                /superpower add fenvilia:special_power/teleportation
                > key fenvilia:special_power/teleportation#dimension_rift_set
                /tp Player 20 64 20
                > key fenvilia:special_power/teleportation#dimension_rift
                > wait 2
                /data get entity @s Pos
                """, "--op");
        assertTrue(output.matches("(?s).*Player has the following entity data: \\[-?0\\.0d, 0\\.[3-9]\\d*d, 0\\.[2-9]\\d*d].*"), output);
        assertTrue(output.contains("Zombie has the following entity data: 0.0f"), output);
        assertTrue(output.contains("Dimension Rift set!"), output);
        assertFalse(output.contains("Player has the following entity data: [20.5d, 64.0d, 20.5d]"), output);
        assertTrue(output.matches("(?s).*Player has the following entity data: \\[0\\.5d, 6[45]\\.\\d+d, \\d\\.\\d+d].*"), output);
    }

    @Test
    void theJumpKeyJumpsAgainInTheAirAndAChargedElectrokineticFiresABoltAndFlies() throws Exception {
        String b = "fenvilia:base_abilities#", e = "fenvilia:special_power/electrokinesis#";
        // (The rolled flight gene is taken off first, so the double-tapped jump starts no native flight.)
        String output = FenviliaStartTest.run("/superpower remove fenvilia:attributes Player\n> key " + b + "double_jump\n> jump\n> wait 1\n> jump\n"
                + "/data get entity @s Motion\n> wait 25\n" + """
                /superpower add fenvilia:special_power/electrokinesis
                /setblock 0 64 3 minecraft:redstone_block
                > look 0.5 64.5 3.5
                """ + "> buy " + e + "electrical_flight\n> key " + e + "energy_transfer\n> key " + e + "energy_absorb\n> wait 40\n> release "
                + e + "energy_absorb\n> release " + e + "energy_transfer\n" + """
                /summon minecraft:zombie 3.5 64 0.5
                > look 3.5 65 0.5
                """ + "> key " + e + "lightning_bolt\n> key " + e + "bolt_left\n> release " + e + "bolt_left\n> wait 5\n" + """
                /data get entity @n[type=zombie] Health
                > jump
                > wait 1
                > jump
                > wait 10
                /data get entity @s Pos
                > wait 10
                /data get entity @s Pos
                > look 0.5 80 3
                > sprint on
                > wait 3
                /data get entity @s Pos
                """, "--op");
        // The second press, in the air, jumps again; a redstone block's charge pays for a bolt and the flight.
        assertTrue(output.contains("Player has the following entity data: [0.0d, 0.41999998688697815d, 0.0d]"), output);
        assertTrue(output.contains("Zombie has the following entity data: 10.0f"), output);
        Matcher height = Pattern.compile("Player has the following entity data: \\[0\\.5d, (6[5-9]\\.\\d+)d, 0\\.5d]\\R"
                + "Player has the following entity data: \\[0\\.5d, \\1d, 0\\.5d]\\R.*\\R"
                + "Player has the following entity data: \\[0\\.5d, (\\d+)\\.\\d+d, [\\d.]+d]").matcher(output);
        assertTrue(height.find() && Integer.parseInt(height.group(2)) > 70, output);
    }

    @Test
    void aSlowFieldHoldsBackAnArrowAndAZombieWithSpaceTimeOpensABlackHoleOnThePlayer() throws Exception {
        String power = "fenvilia:special_power/space_time_manipulation";
        // (The rolled body is taken off first, so the black hole's damage lands whole.)
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + "/superpower add " + power + "\n> buy " + STM + "time_slow_dummy\n> key " + STM + "time_slow\n> key " + STM
                + "time_technique_use\n> release " + STM + "time_technique_use\n> key " + STM + "projectile_time_scale\n" + """
                /give Player minecraft:bow
                /give Player minecraft:arrow
                > look 0.5 65.62 30
                > use
                > wait 20
                > release
                > wait 4
                /data get entity @n[type=arrow] Pos
                """ + "/superpower remove " + power + "\n/summon minecraft:zombie 0.5 64 8\n/superpower add " + power + " @n[type=zombie]\n"
                + "> wait 2\n/data get entity @s Health\n", "--op");
        // Five ticks after the shot the arrow has taken one step of its flight, not five.
        assertTrue(output.matches("(?s).*Arrow has the following entity data: \\[0\\.\\d+d, 65\\.\\d+d, [0-4]\\.\\d+d].*"), output);
        assertTrue(output.contains("Subtitle: fenvilia:black_hole_start"), output);
        assertTrue(output.contains("Player has the following entity data: 12.0f"), output);
    }
}
