/*
 * Decodes combat ability entries through Ability.CODEC. One known mode each for weapon, breath and
 * precision yields its class. Unknown modes, an unknown weapon, an item_throw setup and
 * out-of-range numbers are rejected, either by decode throwing IllegalArgumentException or by
 * refuses returning true.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/** Power data for the mode-string combat abilities: a mistyped mode fails while loading instead of doing nothing in play. */
class CombatAbilityDefinitionsTest {
    @Test
    void knownModesLoadAndUnknownOnesOrOutOfRangeSettingsAreRejected() {
        assertInstanceOf(WeaponAbility.class, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:weapon\",\"operation\":\"reload\"}"));
        assertInstanceOf(BreathAbility.class, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:breath\",\"mode\":\"scream\"}"));
        // precision needs both a known mode and a known weapon; bow passes here, while sling fails
        // below.
        assertInstanceOf(PrecisionAbility.class, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:precision\",\"mode\":\"intercept\",\"weapon\":\"bow\"}"));
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:weapon\",\"operation\":\"fire\"}"));
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:breath\",\"mode\":\"shout\"}"));
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:precision\",\"mode\":\"intercept\",\"weapon\":\"sling\"}"));
        // This item_throw entry, a boomerang profile with left_hand and a preview ability, fails
        // decoding as a whole.
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"fenvilia:item_throw\",\"profile\":{\"mode\":\"boomerang\"},\"left_hand\":true,\"preview_ability\":\"p\"}"));
        // A radius of 9 for arrow_catch and an angle of 0 for shield_block fall outside their
        // accepted ranges.
        assertTrue(PowerTestGame.refuses(Ability.CODEC, "{\"type\":\"fenvilia:arrow_catch\",\"radius\":9}"));
        assertTrue(PowerTestGame.refuses(Ability.CODEC, "{\"type\":\"fenvilia:shield_block\",\"angle\":0}"));
    }
}
