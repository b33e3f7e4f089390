/*
 * Checks the stamina lost on death, the stamina display percentage and the serum outcome bands
 * against fixed numbers.
 */
package net.fenvilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.fenvilia.registry.SerumBehavior;
import org.junit.jupiter.api.Test;

/** The stamina and serum formulas the power services rest on. */
class PowerFormulasTest {
    @Test
    void deathTakesTruncatedStaminaFifteenfoldOnPathFourAndSparesSmallMaxima() {
        // Path 1 takes 4 from a maximum of 201, and path 4 takes fifteen times that, 60, leaving
        // 141.
        assertEquals(197, StaminaFormula.remainingAfterDeath(201, 1));
        assertEquals(141, StaminaFormula.remainingAfterDeath(201, 4));
        // A third argument of 50.0 empties the stamina, and NaN there is refused.
        assertEquals(0, StaminaFormula.remainingAfterDeath(201, 4, 50.0));
        // A maximum of 20 loses nothing even on path 4.
        assertEquals(20, StaminaFormula.remainingAfterDeath(20, 4));
        assertThrows(IllegalArgumentException.class, () -> StaminaFormula.remainingAfterDeath(100, 1, Double.NaN));
        // 37 of 80 is 46.25%, shown as 46; a value above the maximum is capped at 100 and a zero
        // maximum shows 0.
        assertEquals(46, StaminaFormula.displayPercentage(37, 80));
        assertEquals(100, StaminaFormula.displayPercentage(90, 80));
        assertEquals(0, StaminaFormula.displayPercentage(5, 0));
    }

    @Test
    void serumBandsShiftWithHealthButNeverGoBelowZero() {
        SerumBehavior.Formula formula = new SerumBehavior.Formula(0.5, 0.2, 0, 0.1, 0.05, List.of(0.1, 0.1), 0.0, false, 0F, 1F);
        // At health 0, rolls below 0.5 give 0, rolls up to 0.69 give 1 and rolls from 0.70 give 2.
        assertEquals(0, SerumOutcomeFormula.fenviliaOutcome(0.49, 0, formula));
        assertEquals(1, SerumOutcomeFormula.fenviliaOutcome(0.69, 0, formula));
        assertEquals(2, SerumOutcomeFormula.fenviliaOutcome(0.70, 0, formula));
        // Health 10 below: success band 0.5 - 1.0 floors at 0, the defect band 0.2 - 0.5 at 0 too.
        assertEquals(2, SerumOutcomeFormula.fenviliaOutcome(0.0, -10, formula));
        assertEquals(2, SerumOutcomeFormula.debilisOutcome(0.65, 0, formula));
        assertEquals(4, SerumOutcomeFormula.debilisOutcome(0.70, 0, formula));
        // With the flag set and every number zero, debilisOutcome gives 0 even for a roll of 0.99.
        assertEquals(0, SerumOutcomeFormula.debilisOutcome(0.99, 0,
                new SerumBehavior.Formula(0, 0, 0, 0, 0, List.of(), 0, true, 0F, 1F)));
    }
}
