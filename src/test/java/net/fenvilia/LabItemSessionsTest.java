/*
 * Each test builds a script of slash commands and "> " input lines, runs it through
 * FenviliaStartTest.run with "--op", and asserts on the text the run returns. The press and
 * install helpers only build script text: press gives one key-and-release pair, and install chains
 * press calls with waits, clicks and buttons to put a cybernetic into a station slot. No test
 * shares state with another; each builds its whole session from scratch. Every assertion passes
 * the full output, or the phase under test, as its message, so a failing run shows what the
 * session printed.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A new operator uses the lab tools, DNA segments, restraints, implants and effect powers through the launcher's input. */
class LabItemSessionsTest {
    /** Presses and releases the key of a key-bound ability. */
    private static String press(String ability) {
        // The key line and its release are both emitted, and the text ends in a newline so
        // fragments join directly. For example, press("a#b") gives "> key a#b\n> release a#b\n".
        return "> key " + ability + "\n> release " + ability + "\n";
    }

    /** Deploys a cybernetic station and installs the cybernetic into the station's slot of that number. */
    private static String install(String cybernetic, int slot) {
        // Gives the station and the cybernetic, deploys the station, waits 150 before opening it,
        // then clicks slot 40 and the given slot and presses buttons 100 and 102 with a 230 wait
        // between them. Callers append more script after the returned text: slot 6 takes the
        // equipment bay and slot 2 the eye.
        return "/give Player fenvilia:cybernetic_station\n/give Player fenvilia:" + cybernetic + "\n" + press("fenvilia:items/utility/cybernetic_station#deploy")
                + "> wait 150\n" + press("fenvilia:cybernetics/cybernetic_station#open")
                + "> click 40\n> click " + slot + "\n> button 100\n> wait 230\n> button 102\n> close\n";
    }

    @Test
    void aStrengthSegmentUnderTheDestabilizerRaisesStrength() throws Exception {
        // Strength is read once before and once after the segment is used, and the segment is used
        // under the destabilizer effect.
        String out = FenviliaStartTest.run("""
                /give Player fenvilia:dna_strength_potent
                /data get entity Player "neoforge:attachments"."fenvilia:attribute/strength"
                /effect give Player fenvilia:genetic_destabilizer 60
                > use
                /data get entity Player "neoforge:attachments"."fenvilia:attribute/strength"
                """, "--op");
        assertTrue(out.contains("Gave 1 [Potent Strength DNA] to Player"), out);
        // Collects every "{value: N}" in output order; here those come from the two strength
        // reads, before and after.
        var values = java.util.regex.Pattern.compile("\\{value: (\\d+)}").matcher(out).results().map(m -> Integer.parseInt(m.group(1))).toList();
        // Checking the size first guards get(1) and fails if any other line printed a value. The
        // second value must equal the first plus 10, capped at 100: a first value of 40 needs 50,
        // and 95 needs 100.
        assertTrue(values.size() == 2 && values.get(1) == Math.min(100, values.get(0) + 10), out);
    }

    @Test
    void anExtractionToItsEndGivesNucleotides() throws Exception {
        // One cycle presses extract and then trait; the script repeats it five times in a row.
        String cycle = press("fenvilia:items/utility/genetic_extractor#extract") + press("fenvilia:items/utility/genetic_extractor#trait");
        // Research is switched off and mobs_with_powers set to 100 before the zombie is hatched
        // from an egg used at 1 63 0. The extractor is then aimed at 1.5 64.5 0.5, above that
        // spot.
        String out = FenviliaStartTest.run("/gamerule fenvilia:require_research false\n/gamerule fenvilia:mobs_with_powers 100\n"
                + "/give Player minecraft:zombie_spawn_egg\n> use 1 63 0\n> wait 2\n/give Player fenvilia:genetic_extractor\n"
                + "> look 1.5 64.5 0.5\n" + cycle.repeat(5) + "> inventory\n", "--op");
        // (?s) lets .* span lines; some inventory slot must hold exactly one nucleotides item
        // whose suffix is lowercase letters and underscores.
        assertTrue(out.matches("(?s).*\\d: fenvilia:nucleotides_[a-z_]+ x1.*"), out);
    }

    @Test
    void theAnalyzerPrintsAHumansReport() throws Exception {
        // The human stands at 1.5 64 0.5 and the look goes to 65.5, one and a half blocks above
        // its feet, before the scan key is pressed.
        String out = FenviliaStartTest.run("/summon fenvilia:human 1.5 64 0.5\n/give Player fenvilia:genetic_analyzer\n> look 1.5 65.5 0.5\n"
                + press("fenvilia:items/utility/genetic_analyzer#scan"), "--op");
        assertTrue(out.contains("Subject: Human") && out.contains("Strength: ") && out.contains("Saturation: "), out);
    }

    @Test
    void aPoyhugInTheOffhandWatchesItsHolderEatAndItsScanLearnsSaturation() throws Exception {
        // The poyhug is given and swapped into the off hand. The DNA in hotbar slot 1 is used
        // under the destabilizer, and the apple in slot 0 is used once the effects are cleared,
        // followed by a wait of 32. Finally the poyhug is swapped back and used.
        String out = FenviliaStartTest.run("""
                /give Player fenvilia:poyhug
                > swap
                /give Player minecraft:golden_apple
                /give Player fenvilia:dna_saturation_potent
                /effect give Player fenvilia:genetic_destabilizer 60
                > hold 1
                > use
                /effect clear Player
                > hold 0
                > use
                > wait 32
                > swap
                > use
                /data get entity Player "neoforge:attachments"."fenvilia:research/traits"
                """, "--op");
        // The exact text fails if any trait other than saturation was learned, or if saturation is
        // missing.
        assertTrue(out.contains("Player has the following entity data: {traits: [\"saturation\"]}"), out);
    }

    @Test
    void cuffsSuppressTheirWearerUntilTheKeyWithTheirCodeUnlocksThem() throws Exception {
        String worn = "fenvilia:items/utility/genetic_destabilizer_cuffs_worn";
        // The cuffs are set to code 1234 and applied while sneaking. A key set to 1111 is tried
        // first and then one set to 1234, and a "say" line marks the end of each phase.
        String out = FenviliaStartTest.run("/give Player fenvilia:genetic_destabilizer_cuffs\n/destabilizerCuffs 1234\n> sneak on\n"
                + press("fenvilia:items/utility/genetic_destabilizer_cuffs#apply") + "> wait 25\n> inventory\nsay cuffed\n"
                + "/give Player fenvilia:electronic_key\n/electronicKey 1111\n" + press("fenvilia:items/utility/electronic_key#key")
                + "> wait 25\n" + press(worn + "#remove") + "> inventory\nsay wrong\n/electronicKey 1234\n"
                + press("fenvilia:items/utility/electronic_key#key") + "> wait 25\n" + press(worn + "#remove") + "> inventory\n", "--op");
        // Splitting on each say line's chat echo cuts the output into three phases: after cuffing,
        // after the wrong key, and after the right key.
        String[] parts = out.split("<Player> say \\w+\\R");
        // Three parts means both markers matched, so every phase can be checked on its own.
        assertTrue(parts.length == 3, out);
        // While cuffed, the wearer shows the destabilizer at level 3 and holds the worn-cuffs
        // power.
        assertTrue(parts[0].contains("Effect: fenvilia:genetic_destabilizer level 3") && parts[0].contains("Power: " + worn), parts[0]);
        // The wrong code leaves the worn power in place and is denied.
        assertTrue(parts[1].contains("Power: " + worn) && parts[1].contains("electronic_lock_denied"), parts[1]);
        // Only the matching code takes the worn power away, and the lock reports that it is
        // unlocked.
        assertTrue(!parts[2].contains("Power: " + worn) && parts[2].contains("electronic_lock_unlocked"), parts[2]);
    }

    @Test
    void theEquipmentBayOpensItsScreenAndKeepsAnItem() throws Exception {
        String bay = "fenvilia:cybernetics/cybernetics#bay_right_";
        // After the bay is installed in slot 6 and the glock given, the bay is extended and, after
        // a wait of 12, its inventory is opened. Menu slot 28 is then shift-clicked before the
        // screen is printed.
        String out = FenviliaStartTest.run(install("arm_lower_equipment_bay", 6)
                + "/give Player fenvilia:glock_18\n" + press(bay + "extension") + "> wait 12\n" + press(bay + "inventory")
                + "> shift 28\n> screen\n", "--op");
        assertTrue(out.contains("Screen: EquipmentBayScreen \"Integrated Equipment Bay\""), out);
        // Slot 0 of the bay's menu must hold the glock, which shows that the shift-click moved it
        // into the bay.
        assertTrue(out.matches("(?s).*Menu fenvilia:equipment_bay \"Integrated Equipment Bay\":\\R  0: fenvilia:glock_18 x1.*"), out);
    }

    @Test
    void biokinesisInfusesBloodThatTheScanReports() throws Exception {
        String power = "fenvilia:special_power/biokinesis";
        // Buying the dummy entry comes before keying cell_manipulation, which is aimed at a zombie
        // summoned one block ahead.
        String out = FenviliaStartTest.run("/superpower add " + power + "\n> buy " + power + "#cell_manipulation_dummy\n"
                + "/summon minecraft:zombie 1.5 64 0.5\n> look 1.5 65.5 0.5\n" + press(power + "#cell_manipulation")
                + "/biokinesis scan @n[type=zombie]\n", "--op");
        // The scan command names the zombie as blood donor and reports 1.0% infused blood.
        assertTrue(out.contains("Blood donor: Zombie") && out.contains("Your infused blood: 1.0%"), out);
    }

    @Test
    void aCloneIsCycledToAnOrderAndOrdered() throws Exception {
        String power = "fenvilia:special_power/duplication";
        // One clone is spawned, the order is cycled once, and then the clones are commanded.
        String out = FenviliaStartTest.run("/superpower add " + power + "\n> buy " + power + "#duplication_dummy\n> buy "
                + power + "#coordinated_command_dummy\n" + press(power + "#spawn_clone") + press(power + "#cycle_clone_order")
                + press(power + "#command_clones"), "--op");
        // "WAIT\n" is the order printed on a line of its own after the cycle, and "WAIT · 1 clone"
        // is the command's report.
        assertTrue(out.contains("Clone 1 created") && out.contains("WAIT\n") && out.contains("WAIT · 1 clone"), out);
    }

    @Test
    void aCloneOrderedToAttackWalksToItsZombieAndHitsIt() throws Exception {
        String power = "fenvilia:special_power/duplication";
        // Cycling twice gives ATTACK. The player moves to 0.5 64 -3.5 and looks at a zombie at 4.5
        // 64 0.5, then sneaks while commanding and waits 40 before the health is read.
        String out = FenviliaStartTest.run("/superpower add " + power + "\n> buy " + power + "#duplication_dummy\n> buy "
                + power + "#coordinated_command_dummy\n" + press(power + "#spawn_clone") + press(power + "#cycle_clone_order")
                + press(power + "#cycle_clone_order") + "/tp @s 0.5 64 -3.5\n/summon minecraft:zombie 4.5 64 0.5\n> look 4.5 65 0.5\n"
                + "> sneak on\n" + press(power + "#command_clones") + "> sneak off\n> wait 40\n/data get entity @n[type=zombie] Health\n", "--op");
        assertTrue(out.contains("ATTACK · 1 clone"), out);
        // A health of 1x.x, from 10 up to just under 20, means the zombie is still alive and has
        // lost health below the vanilla maximum of 20.
        assertTrue(out.matches("(?s).*Zombie has the following entity data: 1\\d\\.\\d+f.*"), out);
    }

    @Test
    void theCortexScannerSendsItsScanToTheHudInsteadOfTheChat() throws Exception {
        // The eye goes into slot 2, and the scan command is aimed at a zombie three blocks ahead
        // before the HUD is printed.
        String out = FenviliaStartTest.run(install("cybernetic_eye", 2)
                + "> inventory\n/summon minecraft:zombie 0.5 64 3.5\n> look 0.5 65.5 3.5\n/cybernetics scan\n> hud\n", "--op");
        assertTrue(out.contains("Power: fenvilia:cybernetics/cybernetics") && out.contains("Summoned new Zombie"), out);
        // The scanner HUD layer must show the title, the zombie's name and a stamina entry, each
        // on the same line.
        assertTrue(out.matches("(?s).*HUD layer fenvilia:scanner: [^\\n]*\"TARGET ANALYSIS\"[^\\n]*\"Zombie\"[^\\n]*\"Stamina\".*"), out);
        // None of the chat scan or error texts may appear, so the scan went only to the HUD.
        assertFalse(out.contains("Subject: Zombie") || out.contains("No living target") || out.contains("must be installed"), out);
    }

    @Test
    void stasisHoldsThePlayerStill() throws Exception {
        // The speed of the jump the lock held back carries the player up once it ends; it has landed again after 20 ticks.
        String out = FenviliaStartTest.run("""
                /effect give Player fenvilia:stasis 30
                > jump
                /data get entity Player Pos
                /effect clear Player fenvilia:stasis
                > wait 20
                > jump
                /data get entity Player Pos
                """, "--op");
        // The first position read is still the spawn point despite the jump. The second, taken
        // after the effect is cleared and a new jump is made, has a height of 64.4 and more, which
        // is mid-jump.
        assertTrue(out.matches("(?s).*\\[0.5d, 64.0d, 0.5d].*\\[0.5d, 64.4\\d*d, 0.5d].*"), out);
    }

    @Test
    void theSerumsAreNamedInEnglish() throws Exception {
        String out = FenviliaStartTest.run("/give Player fenvilia:fenvilia_alpha_serum\n/give Player fenvilia:fenvilia_x_serum\n"
                + "/give Player fenvilia:debilis_beta_serum\n", "--op");
        // Each of the three serums must be named in its give message by these English names.
        assertTrue(out.contains("[Fenvilia Alpha Serum]") && out.contains("[Fenvilia X Serum]") && out.contains("[Debilis Beta Serum]"), out);
    }
}
