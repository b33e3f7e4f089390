package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The game's events on a player's path, typed into the launcher: a fall, a death and respawn, an effect that runs out, a spawn egg. */
class GameEventSessionsTest {
    @Test
    void aFallADeathAnEffectRunningOutAndASpawnEggRunAsInTheGame() throws Exception {
        // (A natural-born Viltrumite's durability is taken off first, so the fall's damage lands whole; a natural-born
        // player keeps the attributes, which temporalis would otherwise lend.)
        String output = FenviliaStartTest.run("""
                /superpower remove fenvilia:special_power/viltrumite Player
                > jump
                /data get entity @s Pos[1]
                /tp Player 0.5 74 0.5
                > wait 40
                /data get entity @s Health
                /effect give Player fenvilia:temporalis
                > inventory
                /data get entity @s "neoforge:attachments"."fenvilia:stamina/max"
                /give Player fenvilia:implanter
                /give Player fenvilia:genetic_destabilizer_implant
                > sneak on
                > key fenvilia:items/utility/implanter#use
                > sneak off
                /kill Player
                > wait 2
                /data get entity @s "neoforge:attachments"."fenvilia:stamina/max"
                > inventory
                /effect give Player fenvilia:temporalis
                > wait 620
                > inventory
                /setblock 2 64 2 fenvilia:microscope
                > use 2 64 2
                /gamerule fenvilia:mobs_with_powers 100
                /give Player minecraft:zombie_spawn_egg
                > use 1 63 -2
                > wait 2
                /data get entity @n[type=zombie] "neoforge:attachments"."fenvilia:genetics/genome"
                """, "--op");
        // A jump from the ground rises; ten blocks onto the ground: the fall event, then 7 damage.
        assertTrue(output.matches("(?s).*Player has the following entity data: 64\\.[1-9]\\d*d.*"), output);
        // 20 health less the fall's 7 damage leaves 13.
        assertTrue(output.contains("Player has the following entity data: 13.0f"), output);
        assertTrue(output.contains("Effect: fenvilia:temporalis level 1"), output);
        assertTrue(output.contains("Power: fenvilia:attributes"), output);
        // Matches run in output order: the first maximum is read before the kill, the second after
        // the respawn.
        Matcher maximum = Pattern.compile("Player has the following entity data: \\{value: (\\d+)}").matcher(output);
        assertTrue(maximum.find(), output);
        int before = Integer.parseInt(maximum.group(1));
        assertTrue(maximum.find(), output);
        // The maximum stamina must drop across the death.
        assertTrue(Integer.parseInt(maximum.group(1)) < before, "a lower maximum stamina after respawn: " + output);
        // Only output from the kill on counts, so the implant's power has to be there after the
        // respawn, not only before it.
        String respawned = output.substring(output.indexOf("Killed Player"));
        assertTrue(respawned.contains("Power: fenvilia:items/utility/genetic_destabilizer_implant"), output);
        // The 620-tick wait lets the second temporalis run out; the sickness must show up
        // afterwards.
        assertTrue(output.contains("Effect: fenvilia:temporalis_sickness"), output);
        assertTrue(output.contains("Screen: ResearchInstrumentScreen \"Microscope\""), output);
        // With the game rule at 100, a zombie hatched from the egg carries a genome.
        assertTrue(output.contains("Zombie has the following entity data: {traits: "), output);
        // Assertions alone can pass while the client fails to draw or crashes, so its output is
        // checked too.
        assertFalse(output.contains("Exception while drawing a frame"), output);
        assertFalse(output.contains("Crash Report"), output);
    }
}
