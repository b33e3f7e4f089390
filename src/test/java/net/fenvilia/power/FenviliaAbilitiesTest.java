package net.fenvilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.TestGame;
import net.fenvilia.power.hand.ExtraHands;
import org.junit.jupiter.api.Test;

/** Palladium's documentation names each Fenvilia ability type after its registry id. */
class FenviliaAbilitiesTest {
    @Test
    void documentationTitlesTheRegisteredIdAndFallsBackToTheClassName() {
        // Boots first so the ability suppliers below resolve.
        TestGame.boot();
        assertEquals("Mob Space Time Technique (fenvilia:mob_space_time_technique)",
                FenviliaAbilities.documentationName(FenviliaAbilities.MOB_SPACE_TIME.get()));
        // The title comes from the registry id, not the constant's name: PRECISE_BLAST is titled
        // "Blast".
        assertEquals("Blast (fenvilia:blast)", FenviliaAbilities.documentationName(FenviliaAbilities.PRECISE_BLAST.get()));
        // Registered by another register than FenviliaAbilities'.
        assertEquals("Serializer", FenviliaAbilities.documentationName(ExtraHands.ABILITY.get()));
    }
}
