/*
 * Generates an oscilloscope puzzle in which the player builds a two-sine waveform to match a
 * random target. The target has amplitudes 1–3, two different frequencies from 1–5, and phases in
 * eighths of a cycle from 0–7. All of these lie within the control ranges, so an exact match is
 * always reachable. The six controls use the same layout as the target, [amplitude, frequency,
 * phase] twice. The puzzle is solved when the RMS difference over 32 samples is at most 12.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Signal-matching instrument with a new waveform for every session. */
public final class OscilloscopePuzzle implements ObservationPuzzle {
    public static final int SAMPLES = 32, TOLERANCE = 12;
    private final List<Integer> target;
    private final int[] controls = {0,1,0,0,2,0};

    public OscilloscopePuzzle(Random random) {
        int f1 = 1+random.nextInt(5), f2;
        do f2 = 1+random.nextInt(5); while (f1 == f2);
        target = wave(new int[]{1+random.nextInt(3),f1,random.nextInt(8),
                1+random.nextInt(3),f2,random.nextInt(8)});
    }

    private static List<Integer> wave(int[] v) {
        var values = new ArrayList<Integer>();
        for (int sample = 0; sample < SAMPLES; sample++) {
            double sum = 0;
            // Each sample is the sum of amp*sin(2π(freq*sample/32 + phase/8)), scaled by 100. For
            // example, amplitude 1, frequency 1 and phase 2 give sin(π/2)*100 = 100 at sample 0.
            for (int component = 0; component < 2; component++) sum += v[3*component]
                    * Math.sin(2*Math.PI*(v[3*component+1]*sample/(double) SAMPLES + v[3*component+2]/8.0));
            values.add((int) Math.round(sum*100));
        }
        return List.copyOf(values);
    }

    private int residual() {
        var actual = wave(controls);
        double sum = 0;
        for (int sample = 0; sample < SAMPLES; sample++) {
            sum += Math.pow(target.get(sample) - actual.get(sample), 2);
        }
        // The RMS value is rounded up, so only an exact match reaches 0.
        return (int) Math.ceil(Math.sqrt(sum / SAMPLES));
    }
   @Override public boolean adjust(int button) {
        if (button < 100 || button > 111) return false;
        // Two buttons per control, with even codes decreasing. For example, code 105 gives control
        // 2 (the first phase) and direction +1.
        int control = (button - 100) / 2, direction = button % 2 == 0 ? -1 : 1;
        // Phase wraps from 7 to 0. Amplitude clamps to 0–4 and frequency to 1–5.
        controls[control] = control % 3 == 2
            ? Math.floorMod(controls[control] + direction, 8)
            : Math.clamp(controls[control] + direction, control % 3 == 0 ? 0 : 1,
                control % 3 == 0 ? 4 : 5);
        return true;
    }
    @Override public boolean solved() {
        return residual() <= TOLERANCE;
    }

    @Override public View view() {
        final var controlValues = new ArrayList<Integer>();
        for (int value : controls) controlValues.add(value);
        // values holds the six controls followed by the current residual.
        controlValues.add(residual());
        return new View(List.of("Amplitude", "Frequency", "Phase"), List.of(),
            controlValues, List.of(target, wave(controls)),
            "Match both components. RMS error must be <=" + TOLERANCE + "; axes remain fixed at +/-800.");
    }
}
