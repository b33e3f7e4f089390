package net.fenvilia.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Addon packs adding entries to Fenvilia's content registries. */
class AddonRegistryDefinitionsTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Every field except id and value is the same on each call, so two such entries with different
     * ids clash only when their values match.
     */
    private static JsonObject color(String id, int value) {
        return json("{\"entry\":{\"id\":\"" + id + "\",\"name\":\"Teal\",\"item\":\"minecraft:cyan_dye\","
                + "\"color\":\"#00AAAA\",\"messageColor\":\"#00AAAA\",\"value\":" + value + ",\"charges\":2}}");
    }

    @Test
    void numericEntriesAreKeyedByTheirAddonId() {
        AddonRegistryDefinitions.load(Map.of("numaddon:fenvilia_registry/weaknesses/frail.json",
                json("{\"local_id\":7,\"entry\":{\"id\":\"numaddon:frail\",\"name\":\"Frail\",\"power\":\"fenvilia:attributes\","
                        + "\"geneticPoints\":2,\"color\":\"#FFFFFF\"}}")));
        // The entry is looked up by ContentRegistry.addonId of its namespace and its local_id 7.
        var frail = FenviliaRegistries.WEAKNESSES.get(ContentRegistry.addonId("numaddon", 7)).orElseThrow();
        assertEquals("Frail", frail.name());
        assertEquals("", frail.group());
    }

    @Test
    void aFailedCheckCommitsNothing() {
        // The copy is taken before load, so the final comparison sees the contents from before the
        // failed call.
        var before = Map.copyOf(FenviliaRegistries.COLORS.entries());
        // Both colors use the value 4242, so the whole load fails and neither a nor b is added.
        var error = assertThrows(IllegalArgumentException.class, () -> AddonRegistryDefinitions.load(Map.of(
                "dupaddon:fenvilia_registry/colors/a.json", color("dupaddon:a", 4242),
                "dupaddon:fenvilia_registry/colors/b.json", color("dupaddon:b", 4242))));
        assertTrue(error.getMessage().contains("Duplicate power color value"), error.getMessage());
        assertEquals(before, FenviliaRegistries.COLORS.entries());
    }

    @Test
    void definitionsOutsideTheAddonsOwnSpaceAreRefused() {
        // A pack in the fenvilia namespace itself is refused.
        var mine = assertThrows(IllegalArgumentException.class, () -> AddonRegistryDefinitions.load(Map.of(
                "fenvilia:fenvilia_registry/colors/x.json", color("fenvilia:x", 77))));
        assertTrue(mine.getMessage().contains("Use your own addon namespace"), mine.getMessage());
        // The path's namespace is owner but the entry id is in other, so the load is refused.
        var foreign = assertThrows(IllegalArgumentException.class, () -> AddonRegistryDefinitions.load(Map.of(
                "owner:fenvilia_registry/colors/x.json", color("other:x", 78))));
        assertTrue(foreign.getMessage().contains("Entry id must belong to namespace owner"), foreign.getMessage());
        // spells is not one of the known registries.
        var unknown = assertThrows(IllegalArgumentException.class, () -> AddonRegistryDefinitions.load(Map.of(
                "owner:fenvilia_registry/spells/x.json", color("owner:x", 79))));
        assertTrue(unknown.getMessage().contains("Unknown registry spells"), unknown.getMessage());
        // local_id must lie in 1..999, so 1000 is refused.
        var local = assertThrows(IllegalArgumentException.class, () -> AddonRegistryDefinitions.load(Map.of(
                "owner:fenvilia_registry/weaknesses/x.json", json("{\"local_id\":1000,\"entry\":{\"id\":\"owner:x\"}}"))));
        assertTrue(local.getMessage().contains("1..999"), local.getMessage());
    }
}
