/*
 * Decodes single-ability JSON through Ability.CODEC with PowerTestGame.decode. For each ability
 * type, a valid operation or mode name is paired with an invalid one, and the test expects the
 * invalid one to throw during decoding.
 */
package net.fenvilia.power.ability.utility;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.fenvilia.power.PowerTestGame;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/**
 * Abilities that forward one named operation (restraint, cybernetic_station, temporal_technique,
 * temporal_history, projectile_trajectory colours): a known name loads, a misspelt one fails when
 * the power data is read instead of silently doing nothing later.
 */
class OperationNamesTest {
    /**
     * Any RuntimeException counts as a refusal, and the JSON is passed as the assertion message so
     * that a failure names its input.
     */
    private static void rejected(String json) {
        assertThrows(RuntimeException.class, () -> PowerTestGame.decode(Ability.CODEC, json), json);
    }

    @Test
    void knownOperationsLoadAndMisspeltOnesFailAtLoad() {
        assertInstanceOf(RestraintAbility.class, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:restraint\",\"operation\":\"suppress_implant\"}"));
        rejected("{\"type\":\"fenvilia:restraint\",\"operation\":\"handcuff\"}");
        assertInstanceOf(CyberneticStationAbility.class, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:cybernetic_station\",\"operation\":\"exit\"}"));
        rejected("{\"type\":\"fenvilia:cybernetic_station\",\"operation\":\"close\"}");
        // Stop is accepted exactly as spelt here, with a capital S; pause is not a known mode.
        assertInstanceOf(TemporalTechniqueAbility.class, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:temporal_technique\",\"mode\":\"Stop\"}"));
        rejected("{\"type\":\"fenvilia:temporal_technique\",\"mode\":\"pause\"}");
        assertInstanceOf(TemporalHistoryAbility.class, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:temporal_history\",\"mode\":\"reversal\"}"));
        rejected("{\"type\":\"fenvilia:temporal_history\",\"mode\":\"reverse\"}");
        // Only the refusal of the colour #fff is checked here; no accepted colour is shown.
        rejected("{\"type\":\"fenvilia:projectile_trajectory\",\"color\":\"#fff\"}");
    }
}
