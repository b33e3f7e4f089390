/*
 * Tests the JSON codec for the settings of summoned companions. Fields left out fall back to
 * CompanionSettings.DEFAULT, values out of range are rejected, and an encoded value decodes back
 * to an equal one.
 */
package net.fenvilia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class CompanionSettingsTest {
    /**
     * Returns the DataResult as it is, so a case can check isError as well as read the value.
     */
    private static DataResult<CompanionSettings> parse(String json) {
        return CompanionSettings.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void summonedCompanionSettingsFillInDefaultsAndRejectOutOfRangeValues() {
        // An empty object must decode to exactly the default settings.
        assertEquals(CompanionSettings.DEFAULT, parse("{}").getOrThrow());
        CompanionSettings settings = parse("{\"health\":40,\"lifetime_ticks\":0,\"wander\":true,"
                + "\"powers\":[\"fenvilia:special_power/archery_aptitude\"]}").getOrThrow();
        assertEquals(40D, settings.health());
        // A lifetime of zero is accepted, so zero lies inside the allowed range.
        assertEquals(0, settings.lifetime());
        assertTrue(settings.wander());
        assertEquals(List.of(Identifier.parse("fenvilia:special_power/archery_aptitude")), settings.powers());
        // follow_start was not given, so it keeps the default value.
        assertEquals(CompanionSettings.DEFAULT.followStart(), settings.followStart());
        // Encodes the settings and parses them back, which must give an equal record.
        assertEquals(settings, CompanionSettings.CODEC.parse(JsonOps.INSTANCE,
                CompanionSettings.CODEC.encodeStart(JsonOps.INSTANCE, settings).getOrThrow()).getOrThrow());
        // Health 0.5, speed 11 and follow_start 200 each fall outside their ranges, so each parse
        // fails.
        assertTrue(parse("{\"health\":0.5}").isError());
        assertTrue(parse("{\"speed\":11}").isError());
        assertTrue(parse("{\"follow_start\":200}").isError());
    }
}
