/*
 * Checks the exosuit benches, the arc reactor, guns and the mod's recipes by scripting a player's
 * input and reading the launcher's printed answers. Most tests run one script through
 * FenviliaStartTest.run with --op. Two tests need a player whose special power is mechanical
 * intuitiveness. For those, withMechanicalIntuitiveness opens ContentSessionsTest.Game launchers
 * and rerolls until the power attachment reads 51, then hands the live game to a Steps callback.
 * The callback sends its batches in order, and the test picks each answer by its batch index;
 * UNLOCK is the first batch in both callbacks, buying the modular exosuit upgrade.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The exosuit bench, the arc reactor, a gun and the mod's own recipes, driven from the player's input. */
class ExosuitAndWeaponsInputTest {
    /**
     * Power id of the Glock 18; the #trigger, #aim and #reload keys are formed by appending to it.
     */
    private static final String GUN = "fenvilia:items/weapons/guns/glock_18";
    /** The omega serum makes the player superhuman for good; the upgrade takes the genetic points. */
    private static final String UNLOCK = """
            /give Player fenvilia:fenvilia_omega_serum
            > sneak on
            > key fenvilia:items/utility/serum#use_serum
            > release fenvilia:items/utility/serum#use_serum
            > sneak off
            > buy fenvilia:special_power/mechanical_intuitiveness#modular_exosuit
            """;

    /**
     * Each shot is a full press and release of the trigger followed by a 5-tick wait, so shots(6)
     * expands to 18 lines.
     */
    private static String shots(int count) {
        return ("> key " + GUN + "#trigger\n> release " + GUN + "#trigger\n> wait 5\n").repeat(count);
    }

    /**
     * Hotbar after the gives: ingots in 0, nuggets in 1 and the reactor in 2; the bench adds the
     * energy system in 3, then the glock lands in 4 and the bullets in 5. That is why hold 2 works
     * the reactor and hold 4 the gun. In the script, %1$s is GUN, %2$s is six shots before the
     * reload and %3$s is eight shots after it. Each attack zombie line reports whether the zombie
     * is in reach or still in the level, which the checks below read.
     */
    @Test
    void aBenchBuildsAModuleAReactorTakesFuelAGunFiresOnlyWhenLoadedAndEachRecipeTypeCrafts() throws Exception {
        String output = FenviliaStartTest.run("""
                /setblock 2 64 2 fenvilia:exosuit_assembly_bench
                /setblock 1 64 2 fenvilia:exosuit_assembly_bench[part=right]
                /give Player palladium:titanium_ingot 8
                /give Player fenvilia:palladium_nugget 8
                /give Player fenvilia:arc_reactor_i
                > use 2 64 2
                > button 34
                > button 53
                > close
                > hold 2
                > sneak on
                > use
                > shift 29
                > close
                > inventory
                /give Player fenvilia:glock_18
                /give Player fenvilia:bullet 30
                /setblock 0 64 3 minecraft:dirt
                /summon minecraft:zombie 0.5 64 4.5
                > hold 4
                > look 0.5 65.5 4.5
                > key %1$s#aim
                %2$s> attack zombie
                > key %1$s#reload
                > wait 40
                > release %1$s#reload
                > inventory
                %3$s> attack zombie
                /give Player fenvilia:impact_arrow 4
                /give Player minecraft:red_dye 2
                /give Player minecraft:blue_dye
                /give Player fenvilia:quiver
                /give Player fenvilia:operating_system_octant
                /give Player fenvilia:injection_arrow
                /give Player fenvilia:fenvilia_serum
                /give Player minecraft:lava_bucket
                > craft minecraft:red_dye air air fenvilia:impact_arrow
                > craft fenvilia:quiver minecraft:blue_dye
                > craft minecraft:red_dye air air fenvilia:operating_system_octant
                > craft fenvilia:injection_arrow fenvilia:fenvilia_serum
                > craft minecraft:lava_bucket fenvilia:palladium_nugget
                """.formatted(GUN, shots(6), shots(8)), "--op");
        // Energy System I, built on the bench's energy page (menu button 2 at revision 2, then build at revision 3).
        assertTrue(output.contains("Screen: AssemblyScreen \"Exosuit Assembly Bench\""), output);
        // After the bench build and the reactor, four of the eight ingots and three of the eight
        // nuggets remain in slots 0 and 1, with the reactor in 2 and the built energy system in 3.
        assertTrue(output.matches("(?s).*  0: palladium:titanium_ingot x4\\R  1: fenvilia:palladium_nugget x3\\R"
                + "  2: fenvilia:arc_reactor_i x1\\R  3: fenvilia:energy_system_i x1\\R.*"), output);
        assertTrue(output.contains("Screen: ReactorScreen"), output);
        // Six pulls on an empty gun leave the zombie standing; a reload takes 17 rounds and eight shots kill it.
        assertTrue(output.contains("The nearest minecraft:zombie is out of reach, 4 blocks away"), output);
        // The empty gun says so with its empty sound, which the player hears (the subtitle).
        assertTrue(output.contains("Subtitle: fenvilia:m4_carbine_empty"), output);
        // 30 bullets given, minus the 17 the reload takes, leaves 13 in slot 5.
        assertTrue(output.contains("  5: fenvilia:bullet x13"), output);
        // After the eight loaded shots, the zombie is no longer in the level.
        assertTrue(output.contains("There is no minecraft:zombie in this level"), output);
        // Each entry pairs a craft line's result and count with the id of the recipe that made it,
        // in the order the craft lines run.
        for (String recipe : new String[]{"fenvilia:impact_arrow x4 (recipe fenvilia:arrow_dye)", "fenvilia:quiver x1 (recipe fenvilia:quiver_dye)",
                "fenvilia:operating_system_octant x1 (recipe fenvilia:octant_dye)", "fenvilia:injection_arrow x1 (recipe fenvilia:injection_arrow_load)",
                "fenvilia:incendiary_fuel x4 (recipe fenvilia:incendiary_fuel)"}) {
            assertTrue(output.contains("Crafted " + recipe), output);
        }
    }

    @Test
    void aPlayerWithMechanicalIntuitivenessAssemblesASuitAndItsModulesWearsItAndTogglesTheHelmet() throws Exception {
        // Step indexes follow assemble's batches: 0 the unlock, 1 ordering the build, 2 after
        // 24000 ticks and collecting, 3 the Workshop fitting, 4 wearing the suit, 5 and 6 the two
        // helmet toggles.
        List<String> steps = withMechanicalIntuitiveness(ExosuitAndWeaponsInputTest::assemble);
        // The omega serum makes the player superhuman for good; the upgrade takes the genetic points.
        assertTrue(steps.get(0).contains("Modular exosuit unlocked."), steps.get(0));
        // The reactor, energy system and capacity module are built at once; the suit takes 24000 ticks.
        assertTrue(steps.get(1).contains("text \"Building: 1200s\"") && steps.get(1).contains("text \"Construction started.\""), steps.get(1));
        assertTrue(steps.get(2).contains("text \"Ready to collect\""), steps.get(2));
        // Once collected, the three components and the four suit pieces sit in slots 4 to 10 in
        // exactly this order.
        assertTrue(steps.get(2).matches("(?s).*  4: fenvilia:arc_reactor_i x1\\R  5: fenvilia:energy_system_i x1\\R  6: fenvilia:energy_capasity_module_i x1\\R"
                + "  7: fenvilia:exosuit_helmet x1\\R  8: fenvilia:exosuit_chestplate x1\\R  9: fenvilia:exosuit_leggings x1\\R  10: fenvilia:exosuit_boots x1\\R.*"), steps.get(2));
        // On the Workshop page the chestplate takes the fuelled reactor and the energy system, then the capacity module.
        assertTrue(steps.get(3).matches("(?s).*text \"Reactor\"\\Rtext \"Fitted\"\\Rtext \"Transfer\"\\Rtext \"400 RF/t\"\\Rtext \"Capacity\"\\Rtext \"Level 1\".*"), steps.get(3));
        // Worn, the suit's power runs; the helmet's mask opens and closes again.
        for (String part : new String[]{"head: fenvilia:exosuit_helmet", "chest: fenvilia:exosuit_chestplate", "legs: fenvilia:exosuit_leggings", "feet: fenvilia:exosuit_boots"}) {
            assertTrue(steps.get(4).contains(part), steps.get(4));
        }
        // Before any toggle, mask is not among the enabled parts; the prefix match ignores
        // whatever follows missiles.
        assertTrue(steps.get(4).contains("Power: fenvilia:items/exosuit/primitive (enabled: suit, missiles"), steps.get(4));
        // After the first /exosuit helmet, mask is listed between suit and missiles.
        assertTrue(steps.get(5).contains("Power: fenvilia:items/exosuit/primitive (enabled: suit, mask, missiles"), steps.get(5));
        // The second /exosuit helmet takes mask out of the list again.
        assertTrue(steps.get(6).contains("Power: fenvilia:items/exosuit/primitive (enabled: suit, missiles"), steps.get(6));
    }

    @Test
    void theAdvancedConstructorBuildsTheHeavyWeaponsAndTheFittedMinigunHurtsAZombie() throws Exception {
        // Key prefix for the heavy suit's inputs; weapons, minigun_autolock, minigun_open and
        // minigun_trigger are appended to it through %1$s.
        String heavy = "fenvilia:items/exosuit/heavy_assault_mark1#";
        List<String> steps = withMechanicalIntuitiveness(game -> {
            // UNLOCK's lines are sent as their own batch, so its answer is answers[0].
            List<String> answers = new ArrayList<>(List.of(game.send(UNLOCK.lines().toList())));
            answers.add(game.send(("""
                    /give Player fenvilia:arc_reactor_i
                    /give Player fenvilia:palladium_nugget 8
                    > hold 1
                    > sneak on
                    > use
                    > shift 30
                    > close
                    > sneak off
                    /setblock 2 64 2 fenvilia:advanced_exosuit_constructor
                    /setblock 1 64 2 fenvilia:advanced_exosuit_constructor[part=right]
                    /give Player palladium:titanium_ingot 64
                    /give Player palladium:titanium_ingot 64
                    /give Player fenvilia:palladium_nugget 64
                    /give Player fenvilia:palladium_block 20
                    /give Player fenvilia:memory_module 4
                    > use 2 64 2
                    > press Base: Mark II
                    > press Mark I
                    > press #7
                    > wait 24000
                    > press Collect
                    > press Base: Mark I
                    > press Mark II
                    > press #7
                    > wait 24000
                    > press Collect
                    > press Base: Mark II
                    > press Heavy Assault Exosuits
                    > press Heavy Assault Exosuit Mark I
                    > press Convert
                    > wait 24000
                    > press Collect
                    /give Player fenvilia:m134_minigun
                    /give Player palladium:titanium_ingot 64
                    /give Player fenvilia:fn_f2000
                    /give Player fenvilia:m26_mass
                    > press Components
                    > press More >
                    > press More >
                    > press More >
                    > press Heavy Shoulder Minigun
                    > press Fabricate
                    > press Components
                    > press Machine Gun Gauntlet
                    > press Fabricate
                    > press Components
                    > press Shotgun Gauntlet
                    > press Fabricate
                    > close
                    > inventory
                    """).lines().toList()));
            // The heavy chestplate (inventory slot 7) takes the reactor, an energy system, a capacity module and the minigun, loaded.
            answers.add(game.send(("""
                    /give Player fenvilia:energy_system_i
                    /give Player fenvilia:energy_capasity_module_i
                    > use 2 64 2
                    > press Workshop
                    > click 51
                    > click 14
                    > shift 45
                    > shift 26
                    > press Energy >
                    > shift 27
                    > press < Systems
                    > press Weapons >
                    > shift 22
                    /give Player fenvilia:bullet 64
                    > press Load bullets
                    > widgets
                    > click 14
                    > click 51
                    > click 20
                    > click 50
                    > click 20
                    > click 21
                    > click 46
                    > click 21
                    > close
                    > hold 3
                    > use
                    > hold 7
                    > use
                    > hold 6
                    > use
                    > hold 2
                    > use
                    > hold 0
                    /exosuit helmet
                    /superpower add fenvilia:special_power/umbrakinesis
                    > key fenvilia:special_power/umbrakinesis#shadow_cloak
                    > release fenvilia:special_power/umbrakinesis#shadow_cloak
                    /summon minecraft:zombie 0.07 64 6.5
                    > look 0.5 65 6.5
                    > key %1$sweapons
                    > key %1$sminigun_autolock
                    > release %1$sminigun_autolock
                    > key %1$sminigun_open
                    > wait 30
                    > key %1$sminigun_trigger
                    > wait 22
                    /data get entity @n[type=zombie] Health
                    """).formatted(heavy).lines().toList()));
            // The answers go back to withMechanicalIntuitiveness, which returns them to the test
            // as steps.
            return answers;
        });
        // Batch 1's closing inventory lists each of the three fabricated heavy modules.
        for (String module : new String[]{"fenvilia:heavy_shoulder_minigun x1", "fenvilia:heavy_machine_gun_gauntlet x1", "fenvilia:heavy_shotgun_gauntlet x1"}) {
            assertTrue(steps.get(1).contains(module), steps.get(1));
        }
        // Loading from the 64 bullets given fills the minigun to 64 of its 800.
        assertTrue(steps.get(2).contains("text \"Minigun: 64 / 800.\""), steps.get(2));
        // The weapon key held, the minigun deploys through its own input and fires along the look from
        // its shoulder, where the zombie stands (the shadow cloak keeps it from walking up to the player).
        assertTrue(steps.get(2).contains("Minigun autolock requires a Tactical AI."), steps.get(2));
        // A zombie starts at 20 health; the pattern accepts 0.0f to 19.0f, so any whole-point loss
        // from the minigun passes.
        assertTrue(steps.get(2).matches("(?s).*Zombie has the following entity data: 1?[0-9]\\.0f.*"), steps.get(2));
    }

    /**
     * Here the Mark II is collected after a wait of only 100 ticks, while the builds in the other
     * tests wait 24000. The fabricated parts are the reactor, the energy system, the hand
     * repulsors and the capacity module, fitted on the Workshop page before the four pieces are
     * worn from slots 5 to 8.
     */
    @Test
    void aCreativeBuiltMarkIIWithHandRepulsorsFiresItsLeftBeamAtAZombie() throws Exception {
        String output = FenviliaStartTest.run("""
                /gamemode creative
                /setblock 2 64 2 fenvilia:advanced_exosuit_constructor
                /setblock 1 64 2 fenvilia:advanced_exosuit_constructor[part=right]
                /give Player fenvilia:palladium_nugget
                > use 2 64 2
                > press Components
                > press Arc Reactor I
                > press Fabricate
                > press Components
                > press Energy System I
                > press Fabricate
                > press Components
                > press More >
                > press Repulsor Modules
                > press Hands
                > press Fabricate
                > press Components
                > press More >
                > press Energy Capasity
                > press Fabricate
                > press Construct
                > press Base: Mark II
                > press Mark II
                > press #7
                > wait 100
                > press Collect
                > close
                > hold 1
                > sneak on
                > use
                > shift 28
                > close
                > sneak off
                > use 2 64 2
                > press Workshop
                > click 50
                > click 14
                > shift 45
                > shift 46
                > shift 47
                > press Energy >
                > shift 48
                > click 14
                > click 50
                > close
                > hold 5
                > use
                > hold 6
                > use
                > hold 7
                > use
                > hold 8
                > use
                > hold 0
                > wait 600
                /summon minecraft:zombie 0.5 64 5.5
                > look 0.5 65 5.5
                > key fenvilia:items/exosuit/mark2#repulsor_aim_left
                > key fenvilia:items/exosuit/mark2#repulsor_beam_left
                > wait 20
                > inventory
                /data get entity @n[type=zombie] Health
                """, "--op");
        // The charged left beam is on (its suit_beam visual with it) and two pulses of 8 have hit the zombie.
        assertTrue(output.contains("repulsor_beam_left, repulsor_aim_left, repulsor_beam_left_visual,"), output);
        // 20 health minus two pulses of 8 leaves 4.0f.
        assertTrue(output.contains("Zombie has the following entity data: 4.0f"), output);
    }

    /**
     * Runs the steps in a world whose player's special power is mechanical intuitiveness: a new
     * world rolls a special power, and an operator rerolls it until it is that one (51). Stockpile
     * (25) and power manipulation (29) can't be rerolled: then a new world.
     */
    private static List<String> withMechanicalIntuitiveness(Steps steps) throws Exception {
        // At most 25 worlds, each with at most 60 rerolls. Each world is a fresh Game, closed when
        // its try block ends, including after steps.run has returned.
        for (int world = 0; world < 25; world++) {
            try (ContentSessionsTest.Game game = new ContentSessionsTest.Game()) {
                for (int roll = 0; roll < 60; roll++) {
                    // The attachment is read before each reroll, so a world that rolls 51 at the
                    // start is used without any reroll; the steps run in the same game that was
                    // checked.
                    if (game.send(List.of("/data get entity @s \"neoforge:attachments\".\"fenvilia:px/special_power\"")).contains("{value: 51}")) return steps.run(game);
                    // A refused reroll ends this world, and the outer loop opens a new one.
                    if (game.send(List.of("/fenvilia admin reroll_special_power 1 Player")).contains("Cannot reroll")) break;
                }
            }
        }
        // fail always throws; returning its result satisfies the List return type.
        return fail("No world rolled mechanical intuitiveness");
    }

    /** A player's steps in a running game, each step's answer in turn. */
    private interface Steps {
        /**
         * Takes the open game and returns the answers of its batches, in order; unlike a plain
         * function, it may throw checked exceptions.
         */
        List<String> run(ContentSessionsTest.Game game) throws Exception;
    }

    /** The player's steps once the roll is mechanical intuitiveness, each step's answer in turn. */
    private static List<String> assemble(ContentSessionsTest.Game game) throws Exception {
        // Each text block is one batch, and its answer is added in order, which gives the indexes
        // the test reads.
        List<String> steps = new ArrayList<>();
        for (String step : new String[]{UNLOCK, """
                /setblock 2 64 2 fenvilia:exosuit_assembly_bench
                /setblock 1 64 2 fenvilia:exosuit_assembly_bench[part=right]
                /give Player palladium:titanium_ingot 64
                /give Player fenvilia:palladium_nugget 64
                /give Player fenvilia:palladium_block 8
                > use 2 64 2
                > press Components
                > press Arc Reactor I
                > press Fabricate
                > press Components
                > press Energy System I
                > press Fabricate
                > press Components
                > press More >
                > press Energy Capasity
                > press Fabricate
                > press Construct
                > press #7
                > widgets
                """, """
                > wait 24000
                > widgets
                > press Collect
                > close
                > inventory
                """, """
                > hold 4
                > sneak on
                > use
                > shift 30
                > close
                > sneak off
                > use 2 64 2
                > press Workshop
                > click 52
                > click 14
                > shift 48
                > shift 49
                > press Energy >
                > shift 50
                > widgets
                """, """
                > click 14
                > click 50
                > click 17
                > click 48
                > click 18
                > click 49
                > close
                > hold 7
                > use
                > hold 6
                > use
                > hold 4
                > use
                > hold 5
                > use
                > inventory
                """, """
                /exosuit helmet
                > inventory
                """, """
                /exosuit helmet
                > inventory
                """}) {
            // The block is split into lines and sent as one batch; send adds the mark line and
            // returns that batch's output.
            steps.add(game.send(step.lines().toList()));
        }
        return steps;
    }
}
