/*
 * Generates a 3- to 5-phase temperature plan starting at 40 with a fixed per-tick rate. Each phase
 * records a required action (0 heat, 1 cool, 2 hold), a ±5 window around its planned temperature
 * and a minimum hold length. adjust sets each phase's action and duration, and action 130 runs
 * test, which grades phases in order until the first failure. Any other edit discards the result,
 * so solved only reflects a test of the current settings.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Routes a sample through heating, cooling, and hold phases. */
public final class ThermalPuzzle implements ObservationPuzzle {
    private final int rate;
    private final int[] actions, durations, minimum, maximum, required, hold;
    private List<String> observations;
    private List<Integer> temperatures = List.of();
    private boolean tested, success;

    public ThermalPuzzle(Random r) {
        int n = 3 + r.nextInt(3);
        rate = 8 + r.nextInt(5);
        actions = new int[n];
        durations = new int[n];
        minimum = new int[n];
        maximum = new int[n];
        required = new int[n];
        hold = new int[n];

        // Seeds one of each action before padding and shuffling, though the flip below can turn a
        // heat into a cool or back.
        ArrayList<Integer> phases = new ArrayList<>(List.of(0, 1, 2));
        while (phases.size() < n) phases.add(r.nextInt(3));
        Collections.shuffle(phases, r);

        int current = 40;
        for (int i = 0; i < n; i++) {
            int required = phases.get(i);
            // Room in ticks keeps the temperature within 0 to 100: at 40 with rate 10, heating
            // allows 6 and cooling 4.
            int available = required == 0 ? (100 - current) / rate : required == 1 ? current / rate : 3;
            if (available == 0) {
                // With under one tick of room the opposite direction is used; a hold never gets
                // here because its room is 3. The local required shadows the field, hence
                // this.required.
                required = 1 - required;
                available = required == 0 ? (100 - current) / rate : current / rate;
            }
            int ticks = 1 + r.nextInt(Math.min(3, available));
            current += required == 0 ? rate * ticks : required == 1 ? -rate * ticks : 0;
            this.required[i] = required;
            this.hold[i] = required == 2 ? ticks : 1;
            minimum[i] = current - 5;
            maximum[i] = current + 5;
            actions[i] = 2;
            durations[i] = 1;
        }
        observations = Collections.nCopies(n, "UNTESTED");
    }

    @Override public boolean adjust(int action) {
        if (action >= 100 && action < 100 + 2 * actions.length) {
            int i = (action - 100) / 2;
            // Even codes step back and odd codes step forward, wrapping through 0, 1 and 2.
            actions[i] = Math.floorMod(actions[i] + (action % 2 == 0 ? -1 : 1), 3);
        } else if (action >= 120 && action < 120 + 2 * actions.length) {
            int i = (action - 120) / 2;
            durations[i] = Math.clamp(durations[i] + (action % 2 == 0 ? -1 : 1), 1, 3);
        } else if (action == 130) {
            test();
            return true;
        }
        else return false;
        tested = false;
        success = false;
        observations = Collections.nCopies(actions.length, "UNTESTED");
        temperatures = List.of();
        return true;
    }

    private void test() {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        values.add(40);
        int current = 40;
        boolean proceed = true;
        for (int i = 0; i < actions.length; i++) {
            if (!proceed) { result.add("UNTESTED"); continue; }
            current += actions[i] == 0 ? rate * durations[i] : actions[i] == 1 ? -rate * durations[i] : 0;
            values.add(current);
            // Wrong action is reported first, then the window, then a short hold. With rate at
            // least 8 against a ±5 window, a heat or cool phase passes only with its planned tick
            // count.
            String state =
                    actions[i] != required[i] ? new String[] {"HEAT_NEEDED", "COOL_NEEDED", "HOLD_NEEDED"}[required[i]] :
                            current < minimum[i] ? "TOO_COLD" : current > maximum[i] ? "TOO_HOT" :
                                    durations[i] < this.hold[i] ? "HOLD_LONGER" : "PASS";
            result.add(state);
            proceed = state.equals("PASS");
        }
        // temperatures holds 40 and then one value per simulated phase, so it is shorter when
        // grading stopped early.
        tested = true;
        success = proceed;
        observations = List.copyOf(result);
        temperatures = List.copyOf(values);
    }

    @Override public boolean solved() { return tested && success; }

    @Override public View view() {
        ArrayList<Integer> values = new ArrayList<>();
        // Packed as rate, tested flag, then action and duration for each phase.
        values.add(rate);
        values.add(tested ? 1 : 0);
        for (int i = 0; i < actions.length; i++) {
            values.add(actions[i]);
            values.add(durations[i]);
        }
        ArrayList<String> channels = new ArrayList<>();
        for (int i = 0; i < actions.length; i++) channels.add("Phase " + (i + 1));
        return new View(channels, observations, values, List.of(temperatures),
                "Start at 40. Test the sequence; use each phase's response to repair the next failed step.");
    }
}
