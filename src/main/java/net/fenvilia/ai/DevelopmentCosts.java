/*
 * Loads the per-function AI development cost from a server data file when the server is about to
 * start and keeps it in one static field. It scales that cost by how many roles a design uses,
 * giving the item quantities a crafting step must consume.
 */
package net.fenvilia.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

public final class DevelopmentCosts {
    /**
     * Null until load runs; before that, forRoles fails with the "not loaded" message.
     */
    private static Cost specialist;

    public record Cost(int processors, int electronics, int memory) {
        /**
         * Each part must be 1 to 64, so a value in the file or a scaled cost outside that range is
         * rejected.
         */
        public Cost {
            if (processors < 1 || electronics < 1 || memory < 1
                    || processors > 64 || electronics > 64 || memory > 64)
                throw new IllegalArgumentException("Invalid AI development cost");
        }

        /**
         * Always asks for one AI chip beside the three scaled parts. Map.of rejects duplicate
         * keys, so the four ids must resolve to distinct items.
         */
        public Map<Item, Integer> ingredients() {
            return Map.of(
                    item("ai_chip"), 1,
                    item("advanced_neural_processor"), processors,
                    item("advanced_electronics"), electronics,
                    item("memory_module"), memory
            );
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> load(event.getServer()));
    }

    private static void load(MinecraftServer server) {
        try (var reader = server.getResourceManager()
                .getResourceOrThrow(Identifier.parse("fenvilia:ai/development.json")).openAsReader()) {
            var json = JsonParser.parseReader(reader).getAsJsonObject();
            specialist = read(json.getAsJsonObject("specialist"));
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Invalid fenvilia:ai/development.json", exception);
        }
    }

    private static Cost read(JsonObject json) {
        return new Cost(
                json.get("processors").getAsInt(),
                json.get("electronics").getAsInt(),
                json.get("memory").getAsInt()
        );
    }

    public static Cost forKind(AIIdentity.Kind kind) {
        return forRoles(AIIdentity.selection(kind));
    }

    public static Cost forRoles(Set<AIIdentity.Kind> roles) {
        var base = Objects.requireNonNull(specialist, "AI costs not loaded");
        int count = roles.size();
        // A design needs one to four roles and may not include GENERALIST.
        if (count < 1 || count > 4 || roles.contains(AIIdentity.Kind.GENERALIST))
            throw new IllegalArgumentException("Invalid AI functions");
        // Costs grow linearly: a base of 2/3/1 with three roles gives 6/9/3. A base part of 17
        // with four roles gives 68, and the Cost constructor throws.
        return new Cost(base.processors() * count, base.electronics() * count, base.memory() * count);
    }

    public static Item item(String key) {
        Identifier id = Identifier.parse("fenvilia:" + key);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Missing AI ingredient " + id);
        }
        return BuiltInRegistries.ITEM.getValue(id);
    }

    private DevelopmentCosts() {}
}
