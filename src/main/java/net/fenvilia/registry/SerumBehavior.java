/*
 * Validates serum settings in compact constructors, so any constructed record already holds
 * checked values. The outer record checks the handler name, stamina cost, adult age, sample damage
 * and sample item id, and requires a formula for the fenvilia and debilis handlers; the nested
 * Formula, Effect and Development records check their own ranges. Null effect lists become empty
 * immutable lists, so callers can iterate them without null checks.
 */
package net.fenvilia.registry;

import java.util.List;
import java.util.Set;

/** Validated settings describing what a serum does. */
public record SerumBehavior(String handler, Formula formula, List<Effect> effects,
                            List<Effect> stressEffects, List<Effect> empoweredEffects,
                            boolean blockedByStress, boolean playersOnly,
                            int maxStaminaCost, Development development, int adultAge,
                            String sampleItem, float sampleDamage,
                            boolean cureTemporalis, boolean clearDefects) {
    /**
     * Any handler outside this set makes construction throw.
     */
    private static final Set<String> HANDLERS = Set.of(
            "none", "fenvilia", "perfect_fenvilia", "debilis", "effects", "titan",
            "regenerate", "grow", "temporalis", "extract_blood", "blood");
    /**
     * Passes the constructor checks: handler none needs no formula, and the null sample item is
     * replaced by the default.
     */
    public static final SerumBehavior NONE = new SerumBehavior("none", null, null, null, null,
            false, false, 0, null, 0, null, 0.0f, false, false);

    public SerumBehavior {
        if (handler == null) handler = "none";
        // adultAge must lie in 0 to 10000 inclusive; sampleDamage must be finite and non-negative,
        // which rejects NaN and infinity.
        if (!HANDLERS.contains(handler) || maxStaminaCost < 0 || adultAge < 0 || adultAge > 10_000
                || !Float.isFinite(sampleDamage) || sampleDamage < 0) {
            throw new IllegalArgumentException("Invalid serum behavior");
        }
        if ((handler.equals("fenvilia") || handler.equals("debilis")) && formula == null) {
            throw new IllegalArgumentException("Serum formula required for " + handler);
        }
        // List.copyOf gives unmodifiable copies and throws on null elements, so later changes to
        // the caller's lists do not reach the record.
        effects = effects == null ? List.of() : List.copyOf(effects);
        stressEffects = stressEffects == null ? List.of() : List.copyOf(stressEffects);
        empoweredEffects = empoweredEffects == null ? List.of() : List.copyOf(empoweredEffects);
        if (sampleItem == null) sampleItem = "fenvilia:syringe_blood";
        // Ids need a namespace and a path joined by a colon, using lowercase letters, digits and
        // the listed punctuation; only the path may contain slashes.
        if (!sampleItem.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid serum sample item");
        }
    }

    public record Formula(double success, double defect, int serumEffect,
                          double successHealthFactor, double defectHealthFactor,
                          List<Double> secondaryChances, double secondaryHealthFactor,
                          boolean guaranteed, float failureDamage, float developmentMultiplier) {
        public Formula {
            secondaryChances = secondaryChances == null ? List.of() : List.copyOf(secondaryChances);
            // These five values need only be finite and non-negative; success and defect are also
            // capped at 100 below, while the health factors have no upper bound.
            for (double value : new double[]{success, defect, successHealthFactor,
                    defectHealthFactor, secondaryHealthFactor}) {
                if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid serum probability");
            }
            // At most three secondary chances are allowed, each a percentage from 0 to 100.
            if (success > 100 || defect > 100 || serumEffect < 0 || serumEffect > 100
                    || !Float.isFinite(failureDamage) || failureDamage < 0
                    || !Float.isFinite(developmentMultiplier) || developmentMultiplier < 0
                    || developmentMultiplier > 1 || secondaryChances.size() > 3
                    || secondaryChances.stream().anyMatch(chance ->
                    !Double.isFinite(chance) || chance < 0 || chance > 100)) {
                throw new IllegalArgumentException("Invalid serum formula");
            }
        }
    }

    public record Effect(String effect, int duration, int amplifier, boolean visible) {
        public Effect {
            // Duration must be at least 1 and amplifier from 0 to 255.
            if (effect == null || !effect.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || duration < 1 || amplifier < 0 || amplifier > 255) {
                throw new IllegalArgumentException("Invalid serum effect");
            }
        }
    }

    /** An absent maximum defaults to 1.0. */
    public record Development(float gain, Float maximumBefore, boolean firstSerumOnly) {
        public Development { if (maximumBefore == null) maximumBefore = 1.0f;
            // gain and maximumBefore must both be finite and within 0 to 1 inclusive.
            if (!Float.isFinite(gain) || gain < 0 || gain > 1 || !Float.isFinite(maximumBefore)
                    || maximumBefore < 0 || maximumBefore > 1) {
                throw new IllegalArgumentException("Invalid serum development");
            }
        }
    }
}
