/*
 * Drives operator sessions through FenviliaStartTest.run and checks their printed command replies,
 * attachment reads and entity data. The first test pairs each power command with the state that
 * decides its answer: without the power, before and after a technique is bought, or after a wait.
 * The second test sets up Solar Absorption, waits, and fires Solar Flare at a summoned zombie,
 * reading the zombie's health. It also checks the names the game prints for the item and the mob.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A player's sessions with the powers and the game data, typed into the launcher. */
class PowerSessionsTest {
    /**
     * Teleportation is tried once after the power is removed and once after it is added back.
     * Force jump is set before and after its technique is bought, and solar mode is set once right
     * away and once after 80 ticks.
     */
    @Test
    void powerCommandsRefuseWithoutThePowerOrTechniqueAndReachTheirWorkOnceHeld() throws Exception {
        // (A natural-born teleporter's roll is taken off first, so Spatial Warping is out of reach.)
        String output = FenviliaStartTest.run("""
                /superpower remove fenvilia:special_power/teleportation Player
                /teleportation 10 70 10
                /fenvilia admin max @s
                /superpower add fenvilia:special_power/telekinesis
                /telekinesis forceJump off
                /data get entity @s "neoforge:attachments"."fenvilia:telekinesis/force_jump"
                > buy fenvilia:special_power/telekinesis#force_jump_dummy
                /telekinesis forceJump off
                /data get entity @s "neoforge:attachments"."fenvilia:telekinesis/force_jump"
                /time set noon
                /superpower add fenvilia:special_power/solar_absorption
                > buy fenvilia:special_power/solar_absorption#solar_mode_dummy
                /solarAbsorption solarMode on
                > wait 80
                /solarAbsorption solarMode on
                /data get entity @s "neoforge:attachments"."fenvilia:solar_absorption/solar_mode"
                /superpower add fenvilia:special_power/biological_aptitude
                /biologicalAptitude breeder
                /superpower add fenvilia:special_power/teleportation
                /teleportation 10 64 10
                /data get entity @s Pos
                /effect give Player fenvilia:temporalis
                /dangerSense chance 40
                > inventory
                """, "--op");
        // The first /teleportation runs after the power was removed, so the refusal must appear.
        assertTrue(output.contains("Spatial Warping is unavailable."), output);
        // The read before the buy must find no force-jump attachment at all.
        assertTrue(output.contains("Found no elements matching \"neoforge:attachments\".\"fenvilia:telekinesis/force_jump\""), output);
        // No read in the run may show value 0, and at least one read, of force jump or solar mode,
        // must show value 1.
        assertTrue(output.contains("Player has the following entity data: {value: 1}"), output);
        assertFalse(output.contains("Player has the following entity data: {value: 0}"), output);
        assertTrue(output.contains("Breeding cooldowns restored within 10 blocks"), output);
        // The teleport to 10 64 10 lands the player at 10.5, 64.0, 10.5, the centre of that block.
        assertTrue(output.contains("Player has the following entity data: [10.5d, 64.0d, 10.5d]"), output);
        assertTrue(output.contains("Danger Sense maximum evasion chance: "), output);
        // These Power lines come from the final inventory dump.
        assertTrue(output.contains("Power: fenvilia:attributes"), output);
        assertTrue(output.contains("Power: fenvilia:generic/serum_traits"), output);
    }

    /**
     * Two solar_capacity buys with a tick between them, the admin max, the sun effect and a
     * 4100-tick wait all come before the flare. The 60 ticks after it give the flare time to hurt
     * the zombie.
     */
    @Test
    void aSolarFlareHurtsASummonedMobAndTheGameNamesThingsInEnglish() throws Exception {
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:poyhug
                /summon minecraft:zombie 5 64 5
                /time set noon
                /superpower add fenvilia:special_power/solar_absorption
                > buy fenvilia:special_power/solar_absorption#solar_flare_dummy
                > buy fenvilia:special_power/solar_absorption#solar_capacity
                > wait 1
                > buy fenvilia:special_power/solar_absorption#solar_capacity
                > wait 1
                /fenvilia admin max @s
                /effect give Player fenvilia:sun 1000
                > wait 4100
                /solarAbsorption solarFlare
                > wait 60
                /data get entity @n[type=zombie] Health
                """, "--op");
        // No line of the whole session may contain this phrase.
        assertFalse(output.contains("refers to the missing"), output);
        assertTrue(output.contains("Gave 1 [P.O.Y.H.U.G] to Player"), output);
        assertTrue(output.contains("Summoned new Zombie"), output);
        // The flare must not be refused, and the zombie's health then reads 0.0.
        assertFalse(output.contains("Solar Flare requires"), output);
        assertTrue(output.contains("Zombie has the following entity data: 0.0f"), output);
    }
}
