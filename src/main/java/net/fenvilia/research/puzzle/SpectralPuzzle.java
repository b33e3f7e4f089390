/*
 * Generates six noisy 16-bin reference spectra and a hidden answer made of per-channel weights, a
 * bin shift and a gain. It exposes the observed blend and a fixed calibration profile, both passed
 * through that shift and gain. adjust steers the player's settings, and residual measures how far
 * their prediction misses both profiles. solved requires exact equality with the answer. The
 * calibration term depends only on shift and gain, so it separates those from the weights.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Fits an observed spectral-line profile as a shifted blend of reference channels. */
public final class SpectralPuzzle {
    private static final int BINS = 16;
    /** Reference labels and spectra, observation, calibration data, and current settings. */
    public record View(List<String> names, List<List<Integer>> references, List<Integer> observed,
            List<Integer> calibrationReference, List<Integer> calibrationObserved,
            List<Integer> weights, int shift, int currentGain, int residual, String feedback) {
        /**
         * Copies every list, including each inner reference row, so the view's contents stay
         * fixed.
         */
        public View {
            names = List.copyOf(names);
            references = references.stream().map(List::copyOf).toList();
            observed = List.copyOf(observed);
            calibrationReference = List.copyOf(calibrationReference);
            calibrationObserved = List.copyOf(calibrationObserved);
            weights = List.copyOf(weights);
        }
    }

    private final List<String> names;
    private final List<List<Integer>> references;
    private final List<Integer> observed;
    private final List<Integer> calibrationReference;
    private final List<Integer> calibrationObserved;
    private final int[] answer = new int[6];
    private final int answerShift;
    private final int answerGain;
    private final int[] weights = new int[6];
    private int shift;
    private int gain = 100;
    private String feedback = "";

    public SpectralPuzzle(RandomGenerator random) {
        Objects.requireNonNull(random, "random");
        List<List<Integer>> built = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int channel = 0; channel < 6; channel++) {
            // Peaks sit at bins 2, 4, …, 12: with amplitude 100 the centre gets 200 and its two
            // neighbours 100. Every bin also gets 10 to 30 of noise, except bins 0 and 15, which
            // are forced to zero.
            int center = 2 + channel * 2;
            int amplitude = random.nextInt(8, 13) * 10;
            List<Integer> row = new ArrayList<>();
            for (int bin = 0; bin < BINS; bin++) {
                int distance = Math.abs(bin - center);
                int peak = Math.max(0, 2 - distance) * amplitude;
                row.add(bin == 0 || bin == BINS - 1 ? 0 : peak + 10 * random.nextInt(1, 4));
            }
            built.add(List.copyOf(row));
            labels.add("Reference " + (char) ('A' + channel));
        }
        references = List.copyOf(built);
        names = List.copyOf(labels);
        int[] shuffled = {0, 1, 2, 3, 4, 5};
        // Fisher–Yates shuffle, so the first active entries name distinct channels; those 2 to 4
        // channels get weights 1 to 4 and the rest stay 0.
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int value = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = value;
        }
        int active = random.nextInt(2, 5);
        for (int i = 0; i < active; i++) answer[shuffled[i]] = random.nextInt(1, 5);
        answerShift = random.nextInt(-1, 2);
        answerGain = 80 + 20 * random.nextInt(3);
        calibrationReference = List.of(0, 0, 10, 30, 80, 40, 10, 0, 20, 60, 10, 0, 0, 0, 0, 0);
        calibrationObserved = transform(calibrationReference, answerShift, answerGain);
        observed = transform(mixture(answer), answerShift, answerGain);
    }

    public void adjust(int action) {
        if (action >= 100 && action <= 111) {
            // Codes pair up per channel, with even codes lowering and odd codes raising, e.g. 105
            // raises channel 2; weights stay within 0 to 4.
            int channel = (action - 100) / 2;
            weights[channel] = Math.clamp(weights[channel] + (action % 2 == 0 ? -1 : 1), 0, 4);
        } else {
            switch (action) {
                case 120 -> shift = Math.max(-1, shift - 1);
                case 121 -> shift = Math.min(1, shift + 1);
                // Gain moves in steps of 10, so 90 and 110 are reachable even though the hidden
                // gain is only ever 80, 100 or 120.
                case 122 -> gain = Math.max(80, gain - 10);
                case 123 -> gain = Math.min(120, gain + 10);
                case 130 -> {
                    feedback = "Residual: " + residual();
                    return;
                }
                default -> {
                    return;
                }
            }
        }
        // Setting changes clear the residual message, while the check and unknown codes return
        // earlier and keep it.
        feedback = "";
    }

    public boolean solved() {
        return shift == answerShift && gain == answerGain && Arrays.equals(weights, answer);
    }

    public View view() {
        return new View(names, references, observed, calibrationReference, calibrationObserved,
                Arrays.stream(weights).boxed().toList(), shift, gain, residual(), feedback);
    }

    private List<Integer> mixture(int[] counts) {
        List<Integer> result = new ArrayList<>();
        for (int bin = 0; bin < BINS; bin++) {
            int sum = 0;
            for (int channel = 0; channel < references.size(); channel++)
                sum += references.get(channel).get(bin) * counts[channel];
            result.add(sum);
        }
        return List.copyOf(result);
    }

    /**
     * Moves each value shift bins right and scales it by gain percent with truncating division,
     * and bins whose source index falls outside 0 to 15 become 0. For example, with shift 1 and
     * gain 80, calibration bin 5 becomes 80 * 80 / 100 = 64.
     */
    private static List<Integer> transform(List<Integer> source, int shift, int gain) {
        List<Integer> result = new ArrayList<>();
        for (int bin = 0; bin < BINS; bin++) {
            int original = bin - shift;
            result.add(original < 0 || original >= BINS ? 0 : source.get(original) * gain / 100);
        }
        return List.copyOf(result);
    }

    /**
     * Sums absolute bin errors of both the weighted prediction and the calibration; settings equal
     * to the hidden answer give 0.
     */
    private int residual() {
        List<Integer> prediction = transform(mixture(weights), shift, gain);
        List<Integer> calibration = transform(calibrationReference, shift, gain);
        int total = 0;
        for (int bin = 0; bin < BINS; bin++) {
            total += Math.abs(prediction.get(bin) - observed.get(bin));
            total += Math.abs(calibration.get(bin) - calibrationObserved.get(bin));
        }
        return total;
    }
}
