// Part of the stand-in host: the game's loading of the packs' data, language and client resources.
package launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

/**
 * What the game loads from the packs on the class path: the damage types of
 * {@code data/<ns>/damage_type/<path>.json}, the world clocks of {@code data/<ns>/world_clock/}, the tags of every registry from
 * {@code data/<ns>/tags/<registry>/<path>.json}, the English translations of
 * {@code assets/<ns>/lang/en_us.json}, and, on the client, the resource reload listeners.
 */
public final class GameData {
    private static final ClassLoader LOADER = GameData.class.getClassLoader();

    private GameData() {
    }

    /** Loads every namespace's {@code lang/en_us.json} into the language in use. */
    public static void language() {
        Map<String, String> translations = new LinkedHashMap<>();
        ResourceManager assets = new ResourceManager("assets", LOADER);
        // Only en_us.json is read, whatever language is chosen; the game loads en_us and then lays
        // the chosen language over it.
        for (var file : assets.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).keySet()) {
            for (URL copy : copies("assets", file)) {
                read(copy).getAsJsonObject().entrySet().forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
            }
        }
        Language.inject(new Language(translations));
    }

    /**
     * Registers the data-pack damage types and world clocks, then binds every registry's tags, as the server does
     * when it loads its data.
     */
    public static void serverData(ResourceManager data) {
        Registry<DamageType> damageTypes = Registry.forKey(Registries.DAMAGE_TYPE);
        FileToIdConverter damageFiles = FileToIdConverter.json("damage_type");
        for (var file : damageFiles.listMatchingResources(data).keySet()) {
            Identifier id = damageFiles.fileToId(file);
            JsonObject json = read(copies("data", file).getFirst()).getAsJsonObject();
            // The fields each damage type must have, as the game's decoding requires.
            json.get("message_id").getAsString();
            json.get("scaling").getAsString();
            json.get("exhaustion").getAsFloat();
            // The three fields are read only to check that they are there; unlike the game, the
            // DamageType built here holds none of their values.
            if (!damageTypes.containsKey(id)) damageTypes.register(id, new DamageType());
        }
        Registry<net.minecraft.world.clock.WorldClock> clocks = Registry.forKey(Registries.WORLD_CLOCK);
        FileToIdConverter clockFiles = FileToIdConverter.json("world_clock");
        for (var file : clockFiles.listMatchingResources(data).keySet()) {
            // A clock's file is never read; only its id is registered, where the game decodes the
            // file into the clock.
            if (!clocks.containsKey(clockFiles.fileToId(file))) clocks.register(clockFiles.fileToId(file), new net.minecraft.world.clock.WorldClock());
        }
        Registry<net.minecraft.world.item.trading.TradeSet> tradeSets = Registry.forKey(Registries.TRADE_SET);
        FileToIdConverter tradeSetFiles = FileToIdConverter.json("trade_set");
        for (var file : tradeSetFiles.listMatchingResources(data).keySet()) {
            // {"trades": [<villager_trade id>, ...], "amount": n}, each trade {"wants": <stack>, "gives": <stack>, "max_uses": n}.
            JsonObject json = read(copies("data", file).getFirst()).getAsJsonObject();
            List<net.minecraft.world.item.trading.MerchantOffer> trades = new ArrayList<>();
            for (JsonElement id : json.getAsJsonArray("trades")) {
                Identifier trade = Identifier.parse(id.getAsString());
                JsonObject offer = read(copies("data", Identifier.fromNamespaceAndPath(trade.getNamespace(), "villager_trade/" + trade.getPath() + ".json")).getFirst()).getAsJsonObject();
                trades.add(new net.minecraft.world.item.trading.MerchantOffer(stack(offer.get("wants")), stack(offer.get("gives")), offer.get("max_uses").getAsInt()));
            }
            if (!tradeSets.containsKey(tradeSetFiles.fileToId(file))) {
                tradeSets.register(tradeSetFiles.fileToId(file), new net.minecraft.world.item.trading.TradeSet(trades, json.get("amount").getAsInt()));
            }
        }
        for (Registry<?> registry : Registry.all()) tags(registry, data);
    }

    private static net.minecraft.world.item.ItemStack stack(JsonElement json) {
        return net.minecraft.world.item.ItemStack.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new);
    }

    /** Runs the client's resource reload listeners on its resources, in the order they were added. */
    public static void reload(Map<Identifier, PreparableReloadListener> listeners, ResourceManager resources) {
        listeners.values().forEach(listener -> listener.reload(resources));
    }

    /**
     * Binds the tags of {@code data/<ns>/tags/<registry>/}: each file's {@code values} are ids and
     * {@code #tag} references, or {@code {"id": ..., "required": false}} for optional ones; the
     * copies of one tag in several packs add up unless one says {@code "replace": true}. A tag
     * with a missing required value is left out, as the game does, with an error.
     */
    private static <T> void tags(Registry<T> registry, ResourceManager data) {
        Identifier kind = registry.key().identifier();
        FileToIdConverter lister = FileToIdConverter.json("tags/" + (kind.getNamespace().equals("minecraft") ? "" : kind.getNamespace() + "/") + kind.getPath());
        Map<Identifier, List<JsonElement>> files = new LinkedHashMap<>();
        for (var file : lister.listMatchingResources(data).keySet()) {
            List<JsonElement> values = new ArrayList<>();
            for (URL copy : copies("data", file)) {
                JsonObject json = read(copy).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                json.getAsJsonArray("values").forEach(values::add);
            }
            files.put(lister.fileToId(file), values);
        }
        Map<Identifier, Optional<Set<Holder<T>>>> resolved = new HashMap<>();
        for (Identifier tag : files.keySet()) {
            Set<Holder<T>> contents = resolve(registry, files, tag, resolved, new HashSet<>());
            if (contents == null) continue;
            contents.forEach(holder -> registry.tag(TagKey.create(registry.key(), tag), holder));
        }
    }

    /** The entries of {@code tag} with its nested tags, or null when a required one is missing (or it refers to itself). */
    private static <T> Set<Holder<T>> resolve(Registry<T> registry, Map<Identifier, List<JsonElement>> files, Identifier tag,
                                               Map<Identifier, Optional<Set<Holder<T>>>> resolved, Set<Identifier> visiting) {
        if (resolved.containsKey(tag)) return resolved.get(tag).orElse(null);
        if (!files.containsKey(tag) || !visiting.add(tag)) return null;
        Set<Holder<T>> contents = new LinkedHashSet<>();
        boolean complete = true;
        for (JsonElement value : files.get(tag)) {
            boolean object = value.isJsonObject();
            String reference = object ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            boolean required = !object || !value.getAsJsonObject().has("required") || value.getAsJsonObject().get("required").getAsBoolean();
            Set<Holder<T>> found = reference.startsWith("#")
                    ? resolve(registry, files, Identifier.parse(reference.substring(1)), resolved, visiting)
                    : registry.get(ResourceKey.create(registry.key(), Identifier.parse(reference))).<Set<Holder<T>>>map(Set::of).orElse(null);
            if (found != null) contents.addAll(found);
            else if (required) {
                System.err.println("Tag " + tag + " of " + registry.key().identifier() + " refers to the missing " + reference);
                complete = false;
            }
        }
        visiting.remove(tag);
        resolved.put(tag, complete ? Optional.of(contents) : Optional.empty());
        return complete ? contents : null;
    }

    /** Every pack's copy of the file {@code <root>/<ns>/<path>}, once each. */
    private static List<URL> copies(String root, Identifier file) {
        try {
            // The game's class loader shares its class path with its parent, so each copy may come twice.
            Map<String, URL> found = new LinkedHashMap<>();
            for (URL url : Collections.list(LOADER.getResources(root + "/" + file.getNamespace() + "/" + file.getPath()))) found.putIfAbsent(url.toString(), url);
            return List.copyOf(found.values());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonElement read(URL url) {
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
