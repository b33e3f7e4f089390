/*
 * Decodes JSON text through the arrow codecs with the shared parse helper and checks defaults,
 * refused values and round trips. An empty object must give ArrowPayload.NONE and
 * ArrowProfile.DEFAULT, so every absent key falls back to its default. Refused input is checked
 * with isError on the returned DataResult instead of catching an exception. The colour test works
 * on ArrowProfile.Colors directly, with no JSON.
 */
package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The arrow item data read from the mod's JSON: payloads, profiles and part colours. */
class ArrowDataCodecsTest {
    /**
     * Gson builds the tree first and the codec then reads it through JsonOps, so malformed text
     * throws from JsonParser instead of giving an error result.
     */
    private static <T> com.mojang.serialization.DataResult<T> parse(com.mojang.serialization.Codec<T> codec, String json) {
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void payloadDefaultsAndRejectsUnknownModesAndKinds() {
        ArrowPayload empty = parse(ArrowPayload.CODEC, "{}").getOrThrow();
        assertEquals(ArrowPayload.NONE, empty);
        ArrowPayload remote = parse(ArrowPayload.CODEC,
                "{\"detonation\":\"remote\",\"power\":2.5,\"kind\":\"shock\",\"projectiles\":3}").getOrThrow();
        assertTrue(remote.remote());
        assertFalse(remote.impact());
        assertEquals("shock", remote.kind());
        assertEquals(ShockStyle.DEFAULT, remote.shockVisual());
        // A remote charge without power never detonates.
        assertFalse(parse(ArrowPayload.CODEC, "{\"detonation\":\"remote\"}").getOrThrow().remote());
        // An unknown detonation mode, an unknown kind and a projectile count of 4 each come back
        // as an error result rather than a default, while the 3 projectiles above are accepted.
        assertTrue(parse(ArrowPayload.CODEC, "{\"detonation\":\"timed\"}").isError());
        assertTrue(parse(ArrowPayload.CODEC, "{\"kind\":\"laser\"}").isError());
        assertTrue(parse(ArrowPayload.CODEC, "{\"projectiles\":4}").isError());
    }

    @Test
    void profileDecodesPartialDataOntoTheDefaultsAndRoundTrips() {
        assertEquals(ArrowProfile.DEFAULT, parse(ArrowProfile.CODEC, "{}").getOrThrow());
        ArrowProfile profile = parse(ArrowProfile.CODEC,
                "{\"visual\":{\"texture\":\"fenvilia:textures/entity/arrow/emp.png\",\"colors\":{\"tip\":16711680}},"
                        + "\"ignite_ticks\":40,\"leave_in_player\":false}").getOrThrow();
        assertEquals(Identifier.parse("fenvilia:textures/entity/arrow/emp.png"), profile.visual().texture());
        // The tip colour lands in part 0; part 2, absent from the JSON, keeps -1.
        assertEquals(0xFF0000, profile.visual().colors().part(0));
        assertEquals(-1, profile.visual().colors().part(2));
        assertEquals(40, profile.igniteTicks());
        assertFalse(profile.leaveInPlayer());
        // embedded_ticks was not given, so it keeps its default of 1200, a minute at twenty ticks
        // a second.
        assertEquals(20 * 60, profile.embeddedTicks());
        // Encoding and decoding again must give an equal record, so encoding may drop no field
        // that decoding reads.
        assertEquals(profile, ArrowProfile.CODEC.parse(JsonOps.INSTANCE,
                ArrowProfile.CODEC.encodeStart(JsonOps.INSTANCE, profile).getOrThrow()).getOrThrow());
        // Embedded time below one second and scales outside 0.1..4 are refused.
        assertTrue(parse(ArrowProfile.CODEC, "{\"embedded_ticks\":5}").isError());
        assertTrue(parse(ArrowProfile.CODEC, "{\"visual\":{\"scale\":8}}").isError());
    }

    @Test
    void dyeingOnePartKeepsTheOthers() {
        ArrowProfile.Colors colors = ArrowProfile.Colors.DEFAULT.with(1, 0x00FF00).with(2, 0x0000FF);
        assertEquals(new ArrowProfile.Colors(-1, 0x00FF00, 0x0000FF), colors);
        // An index outside the three parts changes nothing.
        assertEquals(colors, colors.with(7, 0xFFFFFF));
    }
}
