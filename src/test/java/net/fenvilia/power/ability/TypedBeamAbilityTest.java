/*
 * Decodes typed beam entries through Ability.CODEC. The ocular_beam type still yields a
 * TypedBeamAbility with a default laser damage type, while typed_beam must name its damage type or
 * be refused.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.BeamAbility;
import org.junit.jupiter.api.Test;

/** The typed beam and its legacy "ocular_beam" form, read from ability data. */
class TypedBeamAbilityTest {
    @Test
    void legacyEntriesDefaultToLaserDamageAndTypedOnesNeedADamageType() {
        Ability legacy = PowerTestGame.decode(Ability.CODEC, "{\"type\": \"fenvilia:ocular_beam\", \"beam\": \"fenvilia:laser\"}");
        BeamAbility beam = assertInstanceOf(TypedBeamAbility.class, legacy);
        // No damage_type was given in this entry, so fenvilia:laser here is the default.
        assertEquals("fenvilia:laser", beam.impact.damageType().identifier().toString());

        Ability typed = PowerTestGame.decode(Ability.CODEC,
                "{\"type\": \"fenvilia:typed_beam\", \"beam\": \"fenvilia:laser\", \"damage_type\": \"minecraft:magic\"}");
        assertEquals("minecraft:magic", ((BeamAbility) typed).impact.damageType().identifier().toString());
        // typed_beam without a damage_type is refused, since it has no laser default to fall back
        // on.
        assertTrue(PowerTestGame.refuses(Ability.CODEC, "{\"type\": \"fenvilia:typed_beam\", \"beam\": \"fenvilia:laser\"}"));
    }
}
