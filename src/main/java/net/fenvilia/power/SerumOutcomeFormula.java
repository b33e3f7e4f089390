/*
 * Maps a roll to an outcome index by stacking chance bands, each band being a base chance plus
 * health difference times a factor, floored at zero.
 */
package net.fenvilia.power;

import net.fenvilia.registry.SerumBehavior;

public final class SerumOutcomeFormula {
    private SerumOutcomeFormula() {}

    public static int fenviliaOutcome(double roll, double healthDifference, SerumBehavior.Formula formula) {
        double first = Math.max(0.0, formula.success() + healthDifference * formula.successHealthFactor());
        if (roll < first) return 0;
        if (roll < first + Math.max(0.0, formula.defect() + healthDifference * formula.defectHealthFactor())) return 1;
        return 2;
    }

    public static int debilisOutcome(double roll, double healthDifference, SerumBehavior.Formula formula) {
        if (formula.guaranteed()) return 0;
        double limit = Math.max(0.0, formula.success() + healthDifference * formula.successHealthFactor());
        if (roll < limit) return 0;
        // Bands accumulate: with success 0.4, secondaries 0.2 and 0.1 and factors 0, a roll of
        // 0.65 passes 0.4 and 0.6, stops under 0.7 and gives 2; a roll past every band gives 4.
        for (int i = 0; i < formula.secondaryChances().size(); i++) {
            limit += Math.max(0.0, formula.secondaryChances().get(i) + healthDifference * formula.secondaryHealthFactor());
            if (roll < limit) return i + 1;
        }
        return 4;
    }
}
