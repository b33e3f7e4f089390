/*
 * Decodes MechanicalArmsAbility JSON built by ability(), whose rig always holds two copies of
 * CHAIN. A valid file needs one control per chain plus one general control. The tests also check
 * the defaults for max_extension and spin hardness, and the refusal of out-of-range values.
 */
package net.fenvilia.power.appendage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class MechanicalArmsAbilityTest {
    private static final String CHAIN = "{\"joints\":[{\"offset\":[4,20,0],\"rotation\":[0,0,0]},{\"offset\":[0,0,4],\"rotation\":[0,0,0]},"
            + "{\"offset\":[0,0,4],\"rotation\":[0,0,0]}],\"tip\":[0,0,2]}";

    /**
     * The controls text goes inside the controls array, and extra is appended after the rig, so it
     * must start with a comma or be empty.
     */
    private static String ability(String controls, String extra) {
        return "{\"controls\":[" + controls + "],\"deployed_attachment\":\"fenvilia:arms/deployed\","
                + "\"focus_attachment\":\"fenvilia:arms/focus\",\"deployment\":\"deploy\",\"rig\":{\"chains\":[" + CHAIN + "," + CHAIN + "]}" + extra + "}";
    }

    /**
     * Both an error result and an IllegalArgumentException count as a refusal.
     */
    private static boolean decodes(String json) {
        try {
            return MechanicalArmsAbility.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().isPresent();
        } catch (IllegalArgumentException refused) {
            return false;
        }
    }

    @Test
    void anArmsAbilityNeedsOneControlPerChainPlusTheGeneralOne() {
        var arms = MechanicalArmsAbility.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(
                ability("\"left\",\"right\",\"all\"", ",\"spin\":{\"interval\":5}"))).getOrThrow();
        assertEquals(2, arms.rig.chains().size());
        // With no max_extension given, the default of 4.5 is used.
        assertEquals(4.5, arms.maxExtension);
        assertEquals(5, arms.spin.interval());
        // A spin block that sets only interval takes its hardness from
        // MechanicalArmSpin.Settings.DEFAULT.
        assertEquals(MechanicalArmSpin.Settings.DEFAULT.hardness(), arms.spin.hardness());
        // Two controls for two chains lack the general one and are refused.
        assertFalse(decodes(ability("\"left\",\"right\"", "")));
        // A max_extension of 9 is refused, as is a spin interval of 0 on the next line.
        assertFalse(decodes(ability("\"left\",\"right\",\"all\"", ",\"max_extension\":9")));
        assertFalse(decodes(ability("\"left\",\"right\",\"all\"", ",\"spin\":{\"interval\":0}")));
    }
}
