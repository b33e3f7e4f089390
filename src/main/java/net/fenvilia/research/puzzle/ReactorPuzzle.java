/*
 * Simulates a reactor tuned through three settings against hidden optima. The optima are
 * activation 60–90, balance 60–90 and concentration 30–70, each in steps of 10. Changing a setting
 * clears the test result. Running a test computes yield and stability, stores them in a history of
 * up to ten runs, and gives qualitative feedback per factor. The puzzle is solved only when the
 * latest test, run at the current settings, reaches yield 80 and stability 75.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Optimization instrument with deterministic test feedback. */
public final class ReactorPuzzle implements ObservationPuzzle {
    private final int activation, balance, concentration;
    private int temperature = 20, pressure = 10, reagent = 10, yield, stability;
    private boolean tested;
    private final List<Integer> yields = new ArrayList<>(), stabilities = new ArrayList<>();
    private String feedback = "Run a virtual test. Aim for yield >=80 and stability >=75.";

    public ReactorPuzzle(Random random) {
        activation = 60 + random.nextInt(4)*10; balance = 60 + random.nextInt(4)*10;
        concentration = 30 + random.nextInt(5)*10;
    }

    @Override public boolean adjust(int button) {
        if (button >= 100 && button <= 105) {
            // Codes 100–105 pair up as down/up for temperature, pressure and reagent, each moving
            // by 10.
            int change = button % 2 == 0 ? -10 : 10;
            switch ((button - 100) / 2) {
                case 0 -> temperature = Math.clamp(temperature + change, 20, 120);
                case 1 -> pressure = Math.clamp(pressure + change, 10, 110);
                case 2 -> reagent = Math.clamp(reagent + change, 10, 100);
            }
            tested = false;
            feedback = "Settings changed. Run Test to measure this trial.";
        } else if (button == 130) {
            // Thermal balance is zero when temperature equals activation minus reagent/5. For
            // example, activation 70 and reagent 50 give 70 - 10 = 60.
            double thermal = temperature - (activation - reagent / 5.0);
            double pressureBalance = pressure + temperature / 5.0 + reagent / 10.0 - balance;
            double reagentBalance = reagent - concentration;
            // With all three balances at zero, yield is 100. Stability also drops by 2 per degree
            // above 90 and is penalised about three times as hard for pressure imbalance.
            yield = Math.clamp((int) Math.round(100 - Math.abs(thermal) * 1.3
                    - Math.abs(pressureBalance) * 0.6 - Math.abs(reagentBalance) * 0.6), 0, 100);
            stability = Math.clamp((int) Math.round(100 - Math.max(0, temperature - 90) * 2
                    - Math.abs(pressureBalance) * 1.8 - Math.abs(reagentBalance) * 0.7), 0, 100);
            tested = true;
            // The history keeps only the ten most recent tests, dropping the oldest first.
            if (yields.size() == 10) { yields.removeFirst(); stabilities.removeFirst(); }
            yields.add(yield); stabilities.add(stability);
            // Values within ±5 of zero report as balanced.
            feedback = "Thermal: " + (thermal < -5 ? "underactive" : thermal > 5 ? "overactive" : "balanced")
                    + "; pressure: " + (pressureBalance < -5 ? "low" : pressureBalance > 5 ? "high" : "balanced")
                    + "; concentration: " + (reagentBalance < -5 ? "dilute" : reagentBalance > 5 ? "excess" : "balanced") + ".";
        } else return false;
        return true;
    }

    @Override public boolean solved() { return tested && yield >= 80 && stability >= 75; }

    @Override public View view() {
        // values holds temperature, pressure, reagent, yield, stability and the tested flag. The
        // plots are copies of the yield and stability histories.
        return new View(List.of(), List.of(), List.of(temperature, pressure, reagent, yield,
                stability, tested ? 1 : 0), List.of(List.copyOf(yields), List.copyOf(stabilities)),
            feedback);
    }
}
