package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvilia.TestGame;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class AssemblyDefinitionsTest {
    private static boolean decodes(String json) {
        try {
            return AssemblyDefinitions.Definition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().isPresent();
        } catch (IllegalArgumentException refused) {
            return false;
        }
    }

    @Test
    void aDefinitionFileDecodesOnlyWithAKnownKindACostAndTheKindsBuildTime() {
        var suit = AssemblyDefinitions.Definition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"name\":\"Mark II\",\"kind\":\"suit\",\"cost\":{\"minecraft:iron_ingot\":64},"
                        + "\"predecessors\":[\"fenvilia:primitive_exosuit\"],\"ticks\":24000}")).getOrThrow();
        assertEquals(Map.of(Identifier.parse("minecraft:iron_ingot"), 64), suit.cost());
        assertFalse(suit.publicAccess());
        assertTrue(suit.requiresExosuit());
        // A public suit needs no exosuit unlock; a reactor always does.
        assertFalse(AssemblyDefinitions.Definition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"name\":\"Primitive\",\"kind\":\"suit\",\"public_access\":true,\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":24000}"))
                .getOrThrow().requiresExosuit());
        assertTrue(new AssemblyDefinitions.Definition("Arc", "reactor", true, Map.of(Identifier.parse("minecraft:iron_ingot"), 1), List.of(), 0)
                .requiresExosuit());
        assertFalse(decodes("{\"name\":\"Mark II\",\"kind\":\"suit\",\"cost\":{\"minecraft:iron_ingot\":64},\"ticks\":0}"));
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":24000}"));
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"gadget\",\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":0}"));
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{},\"ticks\":0}"));
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{\"minecraft:iron_ingot\":5000},\"ticks\":0}"));
        assertTrue(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":0}"));
    }

    @Test
    void predecessorsMustBeInThePlayersOwnConstructionHistory() {
        MinecraftServer server = TestGame.server();
        var player = TestGame.player(server, "Builder", new ArrayList<>());
        var other = TestGame.player(server, "Other", new ArrayList<>());
        var module = new AssemblyDefinitions.Definition("Upgrade", "module", false, Map.of(Identifier.parse("minecraft:iron_ingot"), 1),
                List.of(AssemblyDefinitions.REACTOR, AssemblyDefinitions.ENERGY), 0);
        assertFalse(module.available(player));
        AssemblyHistory.credit(server, player.getUUID(), List.of(AssemblyDefinitions.REACTOR));
        assertFalse(module.available(player));
        AssemblyHistory.credit(server, other.getUUID(), List.of(AssemblyDefinitions.ENERGY));
        assertFalse(module.available(player));
        AssemblyHistory.credit(server, player.getUUID(), List.of(AssemblyDefinitions.ENERGY, AssemblyDefinitions.REACTOR));
        assertTrue(module.available(player));
        assertEquals(List.of(AssemblyDefinitions.REACTOR, AssemblyDefinitions.ENERGY),
                server.overworld().getData(AssemblyHistory.HISTORY).get(player.getUUID().toString()));
    }
}
