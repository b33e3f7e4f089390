/*
 * Each test types a session into the launcher through FenviliaStartTest.run with operator rights,
 * runs the shared HUNGER script and reads the player's food level with /data get. foodLevels pulls
 * every reading from the output in order. The test checks the count and values of those readings:
 * one reading for the bought saturation, and a pair for the energy form and the time loop, taken
 * just after Hunger and again after the power acts.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The powers that feed a player whom Hunger has emptied, or put its food back: the attributes'
 * saturation, the pure energy form and the time loop.
 */
class FoodSessionsTest {
    /** Hunger 100 for five seconds: 50 exhaustion, the five saturation points and seven food points. */
    private static final String HUNGER = "/effect give @s minecraft:hunger 5 99\n> wait 100\n/data get entity @s foodLevel\n";

    /** Each food level the session read, in order. */
    private static int[] foodLevels(String output) {
        // Only a whole number that ends the line matches, so readings such as a float health value
        // ("13.0f") are not counted as food levels.
        Matcher matcher = Pattern.compile("Player has the following entity data: (\\d+)\n").matcher(output);
        // results() streams the matches left to right, so the array keeps the session's order; no
        // match gives an empty array, which fails every length check below.
        return matcher.results().mapToInt(result -> Integer.parseInt(result.group(1))).toArray();
    }

    @Test
    void theBoughtSaturationKeepsAHungryPlayerFed() throws Exception {
        String output = FenviliaStartTest.run("/superpower add fenvilia:attributes\n> buy fenvilia:attributes#saturation\n" + HUNGER, "--op");
        int[] food = foodLevels(output);
        // From a full 20, the HUNGER script alone would leave 13; 17 or more means at most 3 of
        // those 7 points were lost.
        assertTrue(food.length == 1 && food[0] >= 17, output);
    }

    @Test
    void thePureEnergyFormFeedsAHungryPlayerUpTo16WithTheEnergyOfALightningStrike() throws Exception {
        String power = "fenvilia:special_power/electrokinesis";
        // Both format strings use the same %1$s power id; the first reading is taken after Hunger
        // but before the form is toggled on and the bolt is summoned.
        String output = FenviliaStartTest.run("/superpower add %1$s\n> buy %1$s#pure_energy_upgrade\n".formatted(power) + HUNGER
                + "> key %1$s#pure_toggle\n/summon minecraft:lightning_bolt 0.5 64 0.5\n> wait 80\n/data get entity @s foodLevel\n".formatted(power),
                "--op");
        int[] food = foodLevels(output);
        // 13 is 20 less Hunger's seven points; the second reading must then be exactly 16, the
        // limit named in the test.
        assertTrue(food.length == 2 && food[0] == 13 && food[1] == 16, output);
    }

    @Test
    void aTimeLoopsReturnPutsBackTheFoodThatHungerTookAfterItsSave() throws Exception {
        String power = "fenvilia:special_power/space_time_manipulation";
        // The loop is bought, started and saved with the secondary key pressed and then released,
        // all before Hunger runs, so the save holds a full food bar.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#time_loop_dummy
                > key %1$s#time_loop
                > wait 2
                > key %1$s#time_technique_secondary
                > wait 2
                > release %1$s#time_technique_secondary
                """.formatted(power) + HUNGER + "> key %1$s#time_technique_use\n> wait 2\n/data get entity @s foodLevel\n".formatted(power), "--op");
        assertTrue(output.contains("Time Loop returned"), output);
        int[] food = foodLevels(output);
        // 13 after Hunger, then 20 after the return, the food level from before Hunger.
        assertTrue(food.length == 2 && food[0] == 13 && food[1] == 20, output);
    }
}
