/*
 * Runs scripted player sessions through FenviliaStartTest.run with "--op" and asserts on the
 * printed text, covering space-time, electrokinesis, telekinesis, teleportation, octant, warping,
 * power manipulation and copy techniques. STM is the prefix for space-time ability ids. CLOAKED is
 * a script prefix that adds umbrakinesis and toggles its shadow cloak, and press at the end emits
 * a key-and-release pair. Many sessions buy a "_dummy" entry before keying the matching ability.
 * Results are read from "has the following entity data" lines and chat texts, sometimes with
 * regexes that capture numbers for a comparison.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** A player's sessions with the movement, space, time, telekinesis and appendage techniques of the powers. */
class MovementSpaceTimeSessionsTest {
    /**
     * The prefix ends in '#', so an ability name is appended straight after it.
     */
    private static final String STM = "fenvilia:special_power/space_time_manipulation#";
    /** The shadow cloak put on, so that the zombies of a session stand where they are summoned. */
    private static final String CLOAKED = "/superpower add fenvilia:special_power/umbrakinesis\n> key fenvilia:special_power/umbrakinesis#shadow_cloak\n"
            + "> release fenvilia:special_power/umbrakinesis#shadow_cloak\n";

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
        // The key sent before the power was added produces the missing-power message.
        assertTrue(output.contains("Player doesn't have the power fenvilia:special_power/space_time_manipulation"), output);
        assertTrue(output.contains("Anchor selected"), output);
        // The first target of a space selection reports 1 of 5.
        assertTrue(output.contains("Target selected (1/5)"), output);
        assertTrue(output.contains("Selection: single block"), output);
        // Finds the two daytime queries in order, one from before world_time_rate is keyed and one
        // from after the wait of 20.
        Matcher times = Pattern.compile("The time is (\\d+)").matcher(output);
        assertTrue(times.find(), output);
        int before = Integer.parseInt(times.group(1));
        assertTrue(times.find(), output);
        // At least 400 more is twenty times the normal rate of one per tick over 20 ticks. For
        // example, 1000 followed by 1400 passes, but 1000 followed by 1399 fails.
        assertTrue(Integer.parseInt(times.group(1)) - before >= 20 * 20, output);
    }

    @Test
    void electrokinesisStepsItsOutputsAndTheOctantDeploysItsArms() throws Exception {
        // e and o are the ability prefixes for electrokinesis and the octant, each ending in '#'.
        String e = "fenvilia:special_power/electrokinesis#", o = "fenvilia:cybernetics/octant#";
        // lightning_bolt is held while output_up is keyed, and energy_transfer while intensity_up
        // is keyed, with a wait of 2 after each. The octant is deployed and given 25 before its
        // right arm is keyed and the deployed attachment is read.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/electrokinesis
                """ + "> key " + e + "lightning_bolt\n> key " + e + "output_up\n> wait 2\n> key "
                + e + "energy_transfer\n> key " + e + "intensity_up\n> wait 2\n" + """
                /superpower add fenvilia:cybernetics/octant
                """ + "> key " + o + "deployment\n> wait 25\n> key " + o + "general\n> key " + o + "arm_right\n> wait 1\n"
                + "/data get entity @s \"neoforge:attachments\".\"fenvilia:octant/deployed\"\n", "--op");
        // One step up from the starting output gives level 2 of 3, shown as 3,000,000 RF.
        assertTrue(output.contains("Bolt output 2/3 (3,000,000 RF)"), output);
        assertTrue(output.contains("Transfer intensity 2 (225,000 RF per tick)"), output);
        assertTrue(output.contains("Mechanical arms deployed"), output);
        // A deployed value of 1 means the arm key left the octant deployed.
        assertTrue(output.contains("Player has the following entity data: {value: 1}"), output);
    }

    @Test
    void theMouseWheelReachesTheServerWhileTheBoltOrTheOctantsControlIsHeld() throws Exception {
        String e = "fenvilia:special_power/electrokinesis#", o = "fenvilia:cybernetics/octant#";
        // Nothing is released: each scroll comes while the bolt key, or the octant's general key,
        // is still down.
        String output = FenviliaStartTest.run("/superpower add fenvilia:special_power/electrokinesis\n> key " + e + "lightning_bolt\n"
                + "> wait 2\n> scroll up\n> wait 2\n/superpower add fenvilia:cybernetics/octant\n> key " + o + "deployment\n> wait 25\n"
                + "> key " + o + "general\n> wait 2\n> scroll up\n> wait 2\n", "--op");
        // The same text as the key-stepped test shows the scroll moved the bolt output up one
        // step.
        assertTrue(output.contains("Bolt output 2/3 (3,000,000 RF)"), output);
        // The general control steps from its default mode, toggle, to combat.
        assertTrue(output.matches("(?s).*\\Rcombat\\R.*"), output);
    }

    @Test
    void telekinesisLeapsAndKillsInAVortexAndARiftBringsThePlayerBack() throws Exception {
        String t = "fenvilia:special_power/telekinesis#";
        // The jump is aimed up and forward at 0.5 70 5 and its motion is read one wait later. The
        // vortex is then raised on a zombie at 5 64 5, and a rift is set at the player's spot
        // before the teleport to 20 64 20 and the rift key.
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
        // The motion has x near zero (with -0.0 allowed), y of at least 0.3 and z of at least 0.2,
        // so the leap goes upward toward +z.
        assertTrue(output.matches("(?s).*Player has the following entity data: \\[-?0\\.0d, 0\\.[3-9]\\d*d, 0\\.[2-9]\\d*d].*"), output);
        // A health of 0.0 means the vortex killed the zombie within the wait of 20.
        assertTrue(output.contains("Zombie has the following entity data: 0.0f"), output);
        assertTrue(output.contains("Dimension Rift set!"), output);
        // The player must not still be standing at the teleport destination.
        assertFalse(output.contains("Player has the following entity data: [20.5d, 64.0d, 20.5d]"), output);
        // The player is back near the rift's start: x of 0.5, a height of 64 or 65, and a
        // single-digit z.
        assertTrue(output.matches("(?s).*Player has the following entity data: \\[0\\.5d, 6[45]\\.\\d+d, \\d\\.\\d+d].*"), output);
    }

    @Test
    void theJumpKeyJumpsAgainInTheAirAndAChargedElectrokineticFiresABoltAndFlies() throws Exception {
        // b and e are the prefixes for the base abilities and electrokinesis.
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
        // With the vanilla zombie maximum of 20, a health of 10.0 means the bolt took off 10.
        assertTrue(output.contains("Zombie has the following entity data: 10.0f"), output);
        // Reads three positions. The first two, taken ten waits apart, must share the same height
        // from 65 to 69, because the \1 backreference forces equal text, so the player hovers. The
        // third, after sprinting toward 0.5 80 3, has its whole-number height captured.
        Matcher height = Pattern.compile("Player has the following entity data: \\[0\\.5d, (6[5-9]\\.\\d+)d, 0\\.5d]\\R"
                + "Player has the following entity data: \\[0\\.5d, \\1d, 0\\.5d]\\R.*\\R"
                + "Player has the following entity data: \\[0\\.5d, (\\d+)\\.\\d+d, [\\d.]+d]").matcher(output);
        // The height after the sprint must be above 70; a read of 71.2 passes and one of 70.9
        // fails.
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
        // The black hole's start sound appears among the printed subtitles.
        assertTrue(output.contains("Subtitle: fenvilia:black_hole_start"), output);
        // 12.0 from the vanilla 20 means the black hole dealt 8.
        assertTrue(output.contains("Player has the following entity data: 12.0f"), output);
    }

    @Test
    void anOctantArmStrikesZombiesNearAndFourBlocksOffAndItsGrabCarriesOne() throws Exception {
        // formatted fills every %1$s with the octant prefix. arm_2 is keyed before the left arm
        // strikes the near zombie and then, after a new look and a wait of 15, the far one. The
        // right arm then grabs, and a look behind the spawn carries the grabbed zombie.
        String output = FenviliaStartTest.run(CLOAKED + """
                /superpower add fenvilia:cybernetics/octant
                /summon minecraft:zombie 0.5 64 2.1
                /summon minecraft:zombie 4.5 64 0.5
                > key %1$sdeployment
                > key %1$sgeneral
                > key %1$sarm_right
                > release %1$sarm_right
                > release %1$sgeneral
                > wait 25
                > key %1$sarm_2
                > look 0.5 65 2.1
                > key %1$sarm_left
                > release %1$sarm_left
                > look 4.5 65 0.5
                > wait 15
                > key %1$sarm_left
                > release %1$sarm_left
                > wait 10
                /data get entity @e[type=zombie,sort=nearest,limit=1] Health
                /data get entity @e[type=zombie,sort=furthest,limit=1] Health
                > key %1$sarm_right
                > release %1$sarm_right
                > wait 10
                > look 0.5 66 -3
                > wait 10
                /data get entity @e[type=zombie,sort=furthest,limit=1] Pos
                """.formatted("fenvilia:cybernetics/octant#"), "--op");
        // The arm's solved tip reaches both, 1.6 and 4 blocks off, and strikes each for 15.
        assertTrue(output.contains("Zombie has the following entity data: 5.0f\nZombie has the following entity data: 5.0f"), output);
        // The grabbed zombie is carried round to where the player looks, behind the spawn.
        assertTrue(output.matches("(?s).*Zombie has the following entity data: \\[-?[01]\\.\\d+d, 6\\d\\.\\d+d, -\\d\\.\\d+d].*"), output);
    }

    @Test
    void aPlayerWithTheOctantClimbsAWallItDoubleJumpsAt() throws Exception {
        // Builds a stone wall three wide (x -1 to 1) and six high (y 64 to 69) in the z = 1 plane:
        // 18 setblock lines.
        StringBuilder wall = new StringBuilder();
        for (int x = -1; x <= 1; x++) for (int y = 64; y <= 69; y++) wall.append("/setblock ").append(x).append(' ').append(y).append(" 1 minecraft:stone\n");
        // The look toward +z faces the wall. Jump, wait 1 and jump is the double jump, and walking
        // forward for 4 follows it.
        String output = FenviliaStartTest.run("/superpower add fenvilia:cybernetics/octant\n" + wall + """
                > look 0.5 65.6 5
                > jump
                > wait 1
                > jump
                > forward on
                > wait 4
                /data get entity @s Pos
                """, "--op");
        // Its arms hold it on the wall and it climbs along its look, well above a jump's height.
        assertTrue(output.matches("(?s).*Player has the following entity data: \\[0\\.5d, (6[7-9]|7\\d)\\.\\d+d, 0\\.\\d+d].*"), output);
    }

    @Test
    void theModeSwitchesTakeTheirKeysSoAHitMovesTheAttackerAndSlotTwoIsUsed() throws Exception {
        // w, p and c are the prefixes for spatial warping, power manipulation and copy.
        String w = "fenvilia:special_power/spatial_warping#", p = "fenvilia:special_power/power_manipulation#", c = "fenvilia:special_power/copy#";
        // The NBT path of the second special-power slot attachment, used in a data get on the
        // zombie.
        String slot2 = " \"neoforge:attachments\".\"fenvilia:px/special_power2\"\n";
        // The warping portal is aimed at 12 64 -7 in the overworld with argument 2, and the
        // furthest armor stand's position is read after portal_open.
        String output = FenviliaStartTest.run(CLOAKED + "/superpower add fenvilia:special_power/space_time_manipulation\n> buy " + STM + "spatial_evasion_dummy\n> buy "
                + STM + "attack_displacement_dummy\n> key " + STM + "spatial_awareness\n/summon minecraft:zombie 0.5 64 2.5\n" + press(STM + "spatial_awareness_mode")
                + "/damage Player 2 minecraft:mob_attack by @n[type=zombie]\n/data get entity @n[type=zombie] Pos\n/superpower add fenvilia:special_power/spatial_warping\n> buy "
                + w + "portal_dummy\n/spatialWarping 12 64 -7 minecraft:overworld 2\n" + press(w + "portal_selector") + "> key " + w + "portal_open\n> wait 1\n"
                + "/data get entity @e[type=minecraft:armor_stand,sort=furthest,limit=1] Pos\n/kill @e[type=zombie]\n> wait 20\n"
                // A new power in slot 2 (the DNA's), given into the zombie's slot 2 and copied from there; the stockpile chain goes to a zombie far off first, so no roll leaves One For All with the player, and stasis holds the zombie should the cloak itself be rolled and given away.
                + "/summon minecraft:zombie 0.5 64 -30.5\n/stockpile admin assign @n[type=zombie] 1\n/powerManipulation admin assign Player 3\n/give Player fenvilia:dna_special_power\n/effect give @s fenvilia:genetic_destabilizer 60\n> use\n"
                + "/effect clear @s fenvilia:genetic_destabilizer\n/summon minecraft:zombie 0.5 64 -1.5\n/effect give @n[type=zombie] fenvilia:stasis 1000\n> look 0.5 65 -1.5\n" + press(p + "target_slots")
                + press(p + "bestow") + "> wait 2\n/data get entity @n[type=zombie]" + slot2 + "/superpower add fenvilia:special_power/copy\n" + press(c + "copy_slots")
                + press(c + "copy"), "--op");
        // The zombie that hit the player has a position, but it is no longer the summon point, so
        // the hit moved the attacker.
        assertTrue(output.contains("Zombie has the following entity data: [") && !output.contains("Zombie has the following entity data: [0.5d, 64.0d, 2.5d]"), output);
        // The portal's armor stand sits at the block centre of 12 64 -7, which is 12.5 64 -6.5.
        assertTrue(output.contains("Armor Stand has the following entity data: [12.5d, 64.0d, -6.5d]"), "portal slot 2 opened: " + output);
        // A non-zero slot 2 value on the zombie must print before the copy message naming slot 2,
        // in that order.
        assertTrue(output.matches("(?s).*Zombie has the following entity data: \\{value: [1-9]\\d*}.*Copied: [A-Za-z ]+ \\(slot 2\\).*"), output);
    }

    @Test
    void theWheelWidensATimeFieldToAZombieTenBlocksOffAndRaisesTheBlackHolesTier() throws Exception {
        // Five scroll-ups, each followed by a wait of 1.
        String scroll = "> scroll up\n> wait 1\n".repeat(5);
        // The time-technique mode is pressed twice before the scrolls. Time stop is used on a
        // zombie ten blocks off, and black_hole is keyed before two more scroll-ups and a read of
        // the tier attachment.
        String output = FenviliaStartTest.run("/superpower add fenvilia:special_power/space_time_manipulation\n/fenvilia admin max Player\n> buy " + STM
                + "time_stop_dummy\n> key " + STM + "time_techniques\n" + press(STM + "time_technique_mode") + press(STM + "time_technique_mode") + scroll
                + "> hud\n/summon minecraft:zombie 10.5 64 0.5\n> key " + STM + "time_stop\n" + press(STM + "time_technique_use")
                + "/data get entity @n[type=zombie] active_effects\n> key " + STM + "time_techniques\n> look 0.5 64 10\n> key " + STM + "black_hole\n> key "
                + STM + "space_technique_use\n> wait 1\n" + "> scroll up\n> wait 1\n".repeat(2) + "/data get entity @s \"neoforge:attachments\".\"fenvilia:space_time_manipulation/black_hole_tier\"\n", "--op");
        // The HUD shows Time Stop off and a field radius of 10 after the five scrolls.
        assertTrue(output.contains("\"[OFF] Time Stop\", \"Time field radius: 10\""), output);
        // The zombie ten blocks off carries blindness, so the widened field reached it.
        assertTrue(output.contains("Zombie has the following entity data: [{id: \"minecraft:blindness\""), "stopped 10 blocks off: " + output);
        // Two scrolls while the black hole is set leave a radius of 35 and a tier value of 2.
        assertTrue(output.contains("Black Hole radius: 35") && output.contains("Player has the following entity data: {value: 2}"), output);
    }

    @Test
    void attractionTakesANewTargetAOnceTheFirstIsGone() throws Exception {
        // A first zombie is selected as target A and then killed. After a wait of 25 the use key
        // is pressed again, and a second zombie at 6 64 0.5 is looked at and used on.
        String output = FenviliaStartTest.run(CLOAKED + "/superpower add fenvilia:special_power/space_time_manipulation\n/fenvilia admin max Player\n> buy " + STM
                + "spatial_attraction_dummy\n> key " + STM + "spatial_attraction\n/summon minecraft:zombie 0.5 64 6\n> look 0.5 65 6\n" + press(STM + "space_technique_use")
                + "/kill @n[type=zombie]\n> wait 25\n" + press(STM + "space_technique_use") + "/summon minecraft:zombie 6 64 0.5\n> look 6 65 0.5\n"
                + press(STM + "space_technique_use"), "--op");
        // A limit of -1 keeps trailing empty parts, so the part count minus one equals the
        // occurrences. For example, "xTarget A selectedyTarget A selected" splits into 3 parts,
        // giving 2.
        assertEquals(2, output.split("Target A selected", -1).length - 1, output);
    }

    @Test
    void anAttractedZombieStopsAtABedrockWallAndDoesNotPassIntoIt() throws Exception {
        // Bedrock two blocks high at x = 5, z = 4 makes the wall. The zombie at 0.5 64 4.5 becomes
        // target A, and the look at the wall's face picks target B.
        String output = FenviliaStartTest.run(CLOAKED + "/superpower add fenvilia:special_power/space_time_manipulation\n/fenvilia admin max @s\n"
                + "/summon minecraft:zombie 0.5 64 4.5\n/setblock 5 64 4 minecraft:bedrock\n/setblock 5 65 4 minecraft:bedrock\n> buy " + STM
                + "spatial_attraction_dummy\n> key " + STM + "spatial_attraction\n> look 0.5 65 4.5\n" + press(STM + "space_technique_use")
                + "> look 5 65.5 4.5\n> key " + STM + "space_technique_use\n> wait 15\n/data get entity @n[type=zombie] Pos\n", "--op");
        // The pull toward the wall's face ends with the zombie's side (0.3 from its centre) before x = 5.
        Matcher x = Pattern.compile("Zombie has the following entity data: \\[(-?[\\d.]+)d").matcher(output);
        // The wall face is at x = 5 and the zombie's side is 0.3 from its centre, so the centre
        // must stop at 4.7 or less.
        assertTrue(output.contains("Target B selected") && x.find() && Double.parseDouble(x.group(1)) <= 4.7, output);
    }

    /** Presses and lets go of an ability's key. */
    private static String press(String ability) {
        // The text ends in a newline so calls join straight into a script; for example,
        // press("a#b") gives "> key a#b\n> release a#b\n".
        return "> key " + ability + "\n> release " + ability + "\n";
    }
}
