/*
 * Each test types a script of slash commands and "> " launcher steps into FenviliaStartTest.run
 * with "--op", then searches the transcript it returns for the lines the game printed. Every
 * assertion passes the whole transcript as its message, so a failure shows the session that
 * produced it. The tests share no fields; the one helper, zombieHealth, turns the zombie's printed
 * Health readouts into an ordered list, which the tests compare by index before and after a shot.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The game's own pieces the mod's jobs run through (bows, dispensers, villagers, redstone, animals, milk, fire, curios, tooltips, recipes), typed into the launcher. */
class VanillaPiecesSessionsTest {
    /** Each health the zombie was read with, in order. */
    private static List<Float> zombieHealth(String output) {
        // The group takes only digits and dots before the float suffix "f", so a reading printed
        // with a minus sign or an exponent would not match and would drop out of the list.
        Matcher matcher = Pattern.compile("Zombie has the following entity data: ([\\d.]+)f").matcher(output);
        // results() walks the matches from left to right, so index 0 is the earliest readout; the
        // list is empty when no zombie line was printed, and getFirst on it then throws instead of
        // passing.
        return matcher.results().map(result -> Float.parseFloat(result.group(1))).toList();
    }

    @Test
    void anImpactArrowShotFromADrawnBowHurtsTheZombie() throws Exception {
        // Two arrows are given and Health is read once before the draw and once after, so the same
        // zombie can be compared with itself.
        String output = FenviliaStartTest.run("""
                /give Player minecraft:bow
                /give Player fenvilia:impact_arrow 2
                /summon minecraft:zombie 0.5 64 16.5
                /data get entity @n[type=zombie] Health
                > look 0.5 65 16.5
                > use
                > wait 25
                > release
                > wait 10
                /data get entity @n[type=zombie] Health
                > inventory
                """, "--op");
        List<Float> health = zombieHealth(output);
        // The size check runs first through the short-circuit, so a missing readout fails the
        // assertion rather than throwing from get(1).
        assertTrue(health.size() == 2 && health.get(1) < health.get(0), output);
        // One of the two arrows is still in slot 1, which shows that the shot used exactly one.
        assertTrue(output.contains("  1: fenvilia:impact_arrow x1"), output);
    }

    /**
     * Zero inaccuracy keeps the arrow on the line to the zombie 8 blocks ahead, so the hit does
     * not depend on a random spread.
     */
    @Test
    void anImpactArrowWhoseProfileIsUsedUpOnAHitBurstsOnTheZombie() throws Exception {
        // A profile with every field at its default is used up on a hit.
        String output = FenviliaStartTest.run("""
                /attribute Player fenvilia:arrow_inaccuracy base set 0
                /give Player minecraft:bow
                /give Player fenvilia:impact_arrow[fenvilia:arrow_profile={}]
                /summon minecraft:zombie 0.5 64 8.5
                > look 0.5 65 8.5
                > use
                > wait 25
                > release
                > wait 10
                """, "--op");
        // The explosion subtitle is the only sign of the burst that is checked; the zombie's
        // health is not read here.
        assertTrue(output.contains("Subtitle: minecraft:entity.generic.explode"), output);
    }

    @Test
    void aPlainArrowFromAFullDrawHurtsTheZombie() throws Exception {
        // The zombie stands 16 blocks ahead and has 20 health when summoned, so a reading of 14.0
        // or less means at least 6 damage.
        String output = FenviliaStartTest.run("""
                /give Player minecraft:bow
                /give Player minecraft:arrow
                /summon minecraft:zombie 0.5 64 16.5
                > look 0.5 65 16.5
                > use
                > wait 20
                > release
                > wait 10
                /data get entity @n[type=zombie] Health
                """, "--op");
        // At full draw the arrow flies at 3 blocks a tick and hits for at least 2 x 3.
        assertTrue(zombieHealth(output).getFirst() <= 14.0F, output);
    }

    @Test
    void withNoArrowInaccuracyTwoBowShotsFlyAlongTheSameLine() throws Exception {
        // Each shot reads the Motion of the arrow in flight and then kills every arrow, so that
        // the second @n[type=arrow] finds the new arrow and not the first one.
        String shot = "> use\n> wait 20\n> release\n/data get entity @n[type=arrow] Motion\n/kill @e[type=arrow]\n";
        String output = FenviliaStartTest.run("/attribute Player fenvilia:arrow_inaccuracy base set 0\n/give Player minecraft:bow\n"
                + "/give Player minecraft:arrow 2\n> look 0.5 65.62 20.5\n" + shot + shot, "--op");
        // This confirms that the attribute really is 0 before the two motions are compared.
        assertTrue(output.contains("Base value for attribute fenvilia:arrow_inaccuracy for entity Player set to 0.0"), output);
        // Straight ahead (no sideways motion), and both shots alike.
        Matcher motion = Pattern.compile("Arrow has the following entity data: (\\[0\\.0d, [^]]+])").matcher(output);
        // The group holds the whole printed vector, and its first component must read 0.0d, which
        // means no sideways motion.
        assertTrue(motion.find(), output);
        String first = motion.group(1);
        // The comparison is on the printed text, so even the last printed digit must match between
        // the two shots.
        assertTrue(motion.find() && motion.group(1).equals(first), output);
    }

    @Test
    void aBeaconsBeamTempersTheFenviliaVialInTheExposureHolder() throws Exception {
        // Research off stands for the verified Prototype and Fenvilia results a player researches first (a chain of random outcomes).
        String output = FenviliaStartTest.run("""
                /gamerule fenvilia:require_research false
                /setblock 2 64 2 minecraft:beacon
                /setblock 2 65 2 fenvilia:beacon_exposure_holder
                /give Player fenvilia:fenvilia_serum
                > use 2 65 2
                > shift 28
                > button 0
                > wait 1220
                > inventory
                """, "--op");
        // The assertion passes only if the omega serum is in the player's slot 0 after the
        // 1220-tick wait.
        assertTrue(output.contains("  0: fenvilia:fenvilia_omega_serum x1"), output);
    }

    @Test
    void aPoweredDispenserFiresItsArrow() throws Exception {
        // Three arrows are given and shift-moved into the dispenser, which faces south toward the
        // zombie 5 blocks off; the lever on the floor beside it powers it.
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:impact_arrow 3
                /setblock 2 64 2 minecraft:dispenser[facing=south]
                /summon minecraft:zombie 2.5 64 7.5
                > use 2 64 2
                > shift 36
                > close
                /setblock 3 64 2 minecraft:lever[face=floor]
                > use 3 64 2
                > wait 20
                /data get entity @n[type=zombie] Health
                > use 2 64 2
                > screen
                """, "--op");
        // Zombies are summoned at 20 health, so any lower reading means the fired arrow hit.
        assertTrue(zombieHealth(output).getFirst() < 20.0F, output);
        // The dispenser is reopened after the shot, and two of its three arrows are left in slot
        // 0, so it fired one.
        assertTrue(output.contains("Menu minecraft:generic_3x3 \"Dispenser\":\n  0: fenvilia:impact_arrow x2"), output);
    }

    @Test
    void aVillagerAtAGunsmithBenchSellsItsTrade() throws Exception {
        String output = FenviliaStartTest.run("""
                /setblock 2 64 2 fenvilia:gunsmith_bench
                /summon minecraft:villager 1.5 64 2.5
                > wait 21
                /give Player minecraft:emerald 10
                > use minecraft:villager
                > trade 0
                > shift 2
                > screen
                > close
                > inventory
                """, "--op");
        assertTrue(output.contains("Menu minecraft:merchant \"Gunsmith\":"), output);
        // "1/12 used" shows that the single trade went through at 2 emeralds for 8 arrows.
        assertTrue(output.contains("trade 0: 2 Emerald for 8 Special Arrow (1/12 used)"), output);
        // Ten emeralds were given and two were paid, which leaves 8 in slot 0.
        assertTrue(output.contains("fenvilia:special_arrow x8") && output.contains("0: minecraft:emerald x8"), output);
    }

    @Test
    void theRemoteHackerPullsALeverThatLightsALamp() throws Exception {
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:cybernetics/cybernetics
                /setblock 2 64 2 minecraft:lever[face=floor]
                /setblock 3 64 2 minecraft:redstone_lamp
                > look 2.5 64.2 2.5
                /cybernetics remote_hacker on
                > look 2.5 64.2 2.5
                > look 3.5 64.5 2.5
                """, "--op");
        // The lever is printed twice in a row, unpowered when it is targeted before the mode is on
        // and powered once it is targeted again with the mode on.
        assertTrue(output.contains("Targeted block at 2, 64, 2: minecraft:lever[face=floor,facing=north,powered=false]\n"
                + "Targeted block at 2, 64, 2: minecraft:lever[face=floor,facing=north,powered=true]"), output);
        // The lamp sits next to the lever, so it lights only if the hacked lever actually gives
        // out power.
        assertTrue(output.contains("Targeted block at 3, 64, 2: minecraft:redstone_lamp[lit=true]"), output);
    }

    @Test
    void twoCowsFedWheatHaveACalf() throws Exception {
        String output = FenviliaStartTest.run("""
                /summon minecraft:cow 1.5 64 1.5
                /summon minecraft:cow 1.5 64 3.5
                /give Player minecraft:wheat 2
                > use minecraft:cow
                /tp Player 0.5 64 4.5
                > use minecraft:cow
                > wait 70
                /kill @e[type=cow]
                """, "--op");
        // Two adults and one calf make three cows, so the kill count shows that exactly one calf
        // was born within the 70 ticks.
        assertTrue(output.contains("Killed 3 entities"), output);
    }

    @Test
    void milkClearsEffectsButTheMilkImmuneOnes() throws Exception {
        String output = FenviliaStartTest.run("""
                /effect give Player fenvilia:temporalis 600
                /effect give Player minecraft:poison 60
                /give Player minecraft:milk_bucket
                > use
                > wait 35
                > inventory
                """, "--op");
        // The two effects last 600 and 60 seconds, so both would still be running when the milk is
        // drunk; only the poison must be gone.
        assertTrue(output.contains("Effect: fenvilia:temporalis"), output);
        assertFalse(output.contains("Effect: minecraft:poison"), output);
        // The empty bucket in slot 0 shows that the milk was drunk and not just held.
        assertTrue(output.contains("  0: minecraft:bucket x1"), output);
    }

    @Test
    void fireSetsThePlayerBurningAfterItLeavesTheFlames() throws Exception {
        String output = FenviliaStartTest.run("""
                /setblock 0 64 0 minecraft:fire
                > wait 30
                /data get entity @s Health
                /setblock 0 64 0 minecraft:air
                > wait 40
                /data get entity @s Health
                """, "--op");
        List<Float> health = Pattern.compile("Player has the following entity data: ([\\d.]+)f").matcher(output).results()
                .map(result -> Float.parseFloat(result.group(1))).toList();
        // The first reading below 20 shows that the flames hurt; a second reading lower still,
        // taken after the fire block was replaced by air, shows that burning went on.
        assertTrue(health.size() == 2 && health.get(0) < 20.0F && health.get(1) < health.get(0), output);
    }

    @Test
    void aWornBulletBeltSelectsItsRoundsAndReloadsTheGun() throws Exception {
        // The text block's %1$s and %2$s placeholders take the belt and gun paths through
        // formatted.
        String belt = "fenvilia:items/bullet_belt";
        String gun = "fenvilia:items/weapons/guns/glock_18";
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:bullet_belt
                /give Player fenvilia:bullet 20
                /give Player fenvilia:bullet_poison 20
                /give Player fenvilia:glock_18
                > curio body
                > key %1$s#open
                > release %1$s#open
                > shift 34
                > shift 35
                > close
                > key %1$s#select
                > release %1$s#select
                > hold 3
                > key %2$s#reload
                > wait 40
                > release %2$s#reload
                > key %1$s#open
                > release %1$s#open
                > screen
                > close
                > uncurio body
                """.formatted(belt, gun), "--op");
        // The worn belt is listed in the body slot while worn and as empty after uncurio.
        assertTrue(output.contains("Curio body 0: fenvilia:bullet_belt x1"), output);
        // The selection moved to the poison rounds, which the reload took from the belt.
        assertTrue(output.contains("  0: fenvilia:bullet x20\n  1: fenvilia:bullet_poison x3"), output);
        assertTrue(output.contains("Curio body 0: empty"), output);
    }

    @Test
    void aTooltipShowsTheModsLines() throws Exception {
        String output = FenviliaStartTest.run("/give Player fenvilia:40mm_impact_grenade\n> tooltip 0\n", "--op");
        // The three tooltip lines must appear one after another, each indented by two spaces as
        // the transcript prints them.
        assertTrue(output.contains("  40mm Impact Grenade\n  Explodes on impact\n  Explosion damage: 12"), output);
    }

    @Test
    void theAiCountsACraftFromMappedStorage() throws Exception {
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:ai_chip 2
                /give Player fenvilia:advanced_neural_processor 2
                /give Player fenvilia:advanced_electronics 2
                /give Player fenvilia:memory_module 2
                /setblock 3 64 0 fenvilia:ai_development_station
                > use 3 64 0
                > press AI name
                > type Jarvis
                > press Create Core
                > click 1
                > click 0
                > press Bind Chip
                > shift 1
                > close
                /setblock 0 64 3 fenvilia:ai_terminal
                > use 0 64 3
                > shift 36
                > press Width
                > type 9
                > press Height
                > type 5
                > press Depth
                > type 9
                > press Apply area
                > close
                /give Player minecraft:lava_bucket
                /give Player fenvilia:palladium_nugget 3
                /setblock 2 64 4 minecraft:barrel
                > use 2 64 4
                > shift 55
                > shift 56
                > close
                Jarvis how many incendiary fuel can i craft
                > wait 20
                """, "--op");
        // The barrel holds the lava bucket and three palladium nuggets, and the AI has to find
        // them within the 9 by 5 by 9 area set at the terminal to count 4 crafts.
        assertTrue(output.contains("Jarvis: I can craft 4 Incendiary Fuel from these materials."), output);
    }
}
