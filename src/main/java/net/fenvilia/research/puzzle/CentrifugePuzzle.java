/*
 * Simulates a centrifuge in which each fraction must be pelleted and collected on its own. The
 * constructor builds three to five fractions and rejects any set that cannot be solved. It then
 * shuffles their order. adjust maps button codes to rpm and duration changes, spin, inspect,
 * collect and two kinds of reset. All of these share the fractions list, which replace rewrites in
 * place, and the inspected flag. Every spin, collect and reset clears that flag, so an inspection
 * must follow the latest spin before collect will accept a pellet.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Separation puzzle whose generated fractions are checked to have a solution. */
public final class CentrifugePuzzle {
    /**
     * spin never changes COLLECTED or DAMAGED fractions. Only restore turns them back to
     * SUSPENDED.
     */
    public enum State { SUSPENDED, PELLET, DAMAGED, COLLECTED }
    private final List<FractionView> fractions;
    /**
     * rpm moves in steps of 1000 between 1000 and 6000, and duration moves between 1 and 12. These
     * match the speed and time ranges that hasSeparationPath searches.
     */
    private int rpm = 1000, duration = 1;
    private boolean inspected;
    private String feedback = "";

/** Properties and current state of one fraction. */
public record FractionView(String name, int density, int settlingDose, int safeRpm, State state) {}
/** Snapshot of a centrifuge session. */
public record View(int rpm, int duration, List<FractionView> fractions, String feedback,
                       boolean inspected, int collected) {
        public View { fractions = List.copyOf(fractions); }
    }

    public CentrifugePuzzle(RandomGenerator random) {
        Objects.requireNonNull(random, "random");
        // The upper bound is exclusive, so count is 3, 4 or 5. That fits the five-entry dose
        // tables.
        int count = random.nextInt(3, 6);
        int[] doseMinimum = {4, 20, 45, 90, 150}, doseMaximum = {10, 30, 60, 110, 180};
        var generated = new ArrayList<FractionView>();
        // Fraction i has safeRpm (i+1)*1000 and a settling dose drawn from the i-th range. For
        // example, fraction A has safeRpm 1000 and a dose of 4–10, so it settles at 1000 rpm
        // within the 12-unit duration limit. The later fractions need a dose of at least 20, which
        // requires a higher rpm.
        for (int i = 0; i < count; i++) generated.add(new FractionView(
            "Fraction " + (char) ('A' + i), 1600 - i * 100 + random.nextInt(-20, 21),
                random.nextInt(doseMinimum[i], doseMaximum[i] + 1), (i + 1) * 1000, State.SUSPENDED));
        // The mask starts with one bit per fraction; for four fractions it is 0b1111.
        if (!hasSeparationPath(generated, (1 << count) - 1))
        throw new IllegalStateException("Generated fractions cannot be separated");
        // The Fisher–Yates shuffle runs after the check. Solvability depends only on the set of
        // fractions, not their order, so the shuffle cannot break it.
        for (int i = generated.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            FractionView old = generated.get(i);
            generated.set(i, generated.get(j));
            generated.set(j, old);
        }
        fractions = generated;
    }

    /** Applies rpm, duration and toolbar actions and updates the feedback. */
    public void adjust(int button) {
        // Codes: 100/101 lower or raise rpm, 102/103 lower or raise duration, 110 spin, 111
        // inspect, 112 collect, 113 resuspend uncollected fractions, 114 full reset. Any other
        // code does nothing.
        switch (button) {
            case 100 -> rpm = Math.max(1000, rpm - 1000);
            case 101 -> rpm = Math.min(6000, rpm + 1000);
            case 102 -> duration = Math.max(1, duration - 1);
            case 103 -> duration = Math.min(12, duration + 1);
            case 110 -> spin();
            case 111 -> {
                inspected = true;
                feedback = "Pellet: " + count(State.PELLET) + "; damaged: " + count(State.DAMAGED);
            }
            case 112 -> collect();
            case 113 -> restore(false);
            case 114 -> restore(true);
            default -> {
            }
        }
    }

    private void spin() {
        // The dose uses whole thousands of rpm. For example, 3000 rpm for 5 units gives 3*3*5 =
        // 45.
        int dose = (rpm / 1000) * (rpm / 1000) * duration;
        for (int i = 0; i < fractions.size(); i++) {
            var fraction = fractions.get(i);
            if (fraction.state() == State.COLLECTED || fraction.state() == State.DAMAGED) continue;
            // Damage wins over pelleting, so exceeding a fraction's safeRpm ruins it even if it
            // would have settled. Fractions already in PELLET are re-checked and can become
            // DAMAGED.
            if (rpm > fraction.safeRpm()) replace(i, State.DAMAGED);
            else if (dose >= fraction.settlingDose()) replace(i, State.PELLET);
        }
        inspected = false;
        feedback = "Spin complete; dose: " + dose;
    }

    private void collect() {
        if (!inspected) feedback = "Inspect before collection.";
        else if (count(State.PELLET) == 1 && count(State.DAMAGED) == 0) {
            // The guard above ensures exactly one PELLET here, so only one fraction becomes
            // COLLECTED.
            for (int i = 0; i < fractions.size(); i++) {
                if (fractions.get(i).state() == State.PELLET) replace(i, State.COLLECTED);
            }
            inspected = false;
            feedback = "Pure fraction collected.";
        } else feedback = "Collection requires one pure, undamaged pellet.";
    }

    private void restore(boolean all) {
        for (int i = 0; i < fractions.size(); i++) {
            // The partial reset resuspends both pellets and damaged fractions but keeps collected
            // ones. The full reset also resets rpm and duration.
            if (all || fractions.get(i).state() != State.COLLECTED) replace(i, State.SUSPENDED);
        }
        if (all) {
            rpm = 1000;
            duration = 1;
        }
        inspected = false;
        feedback = all ? "Virtual sample reset." : "Uncollected fractions resuspended.";
    }

    private void replace(int index, State state) {
        var old = fractions.get(index);
        fractions.set(index, new FractionView(old.name(), old.density(), old.settlingDose(), old.safeRpm(), state));
    }

    private int count(State state) {
        return (int) fractions.stream().filter(f -> f.state() == state).count();
    }

    public boolean solved() {
        return count(State.COLLECTED) == fractions.size();
    }

    public View view() {
        return new View(rpm, duration, fractions, feedback, inspected, count(State.COLLECTED));
    }

    /**
     * Depth-first search over rpm 1000–6000 and duration 1–12. A setting counts only if no
     * remaining fraction exceeds its safeRpm and exactly one remaining fraction settles. That
     * fraction's bit is removed and the search recurses. For example, with remaining 0b111 and A's
     * dose at 4, speed 1 and time 5 settles only A, so the search continues with 0b110.
     */
    private static boolean hasSeparationPath(List<FractionView> fractions, int remaining) {
        if (remaining == 0) return true;
        for (int speed = 1; speed <= 6; speed++) for (int time = 1; time <= 12; time++) {
            int pellet = 0;
            boolean safe = true;
            for (int i = 0; i < fractions.size(); i++) if ((remaining & 1 << i) != 0) {
                FractionView fraction = fractions.get(i);
                // Safety is checked against every remaining fraction, because spin damages any
                // uncollected fraction, not just the one that settles.
                if (speed * 1000 > fraction.safeRpm()) safe = false;
                if (speed * speed * time >= fraction.settlingDose()) pellet |= 1 << i;
            }
            if (safe && Integer.bitCount(pellet) == 1
                    && hasSeparationPath(fractions, remaining ^ pellet)) return true;
        }
        return false;
    }
}
