/*
 * Holds one kind of content entry in insertion order, keyed by string and also searchable by each
 * entry's own id. The constructor reads a bundled JSON object from the classpath and decodes each
 * member with Gson, using the member name as key. copy and replaceWith support staging: changes go
 * into a copy, which later overwrites the live map. addonId maps an addon namespace and a local
 * number to a negative integer key.
 */
package net.fenvilia.registry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public final class ContentRegistry<T> {
    private final Map<String, T> entries = new LinkedHashMap<>();
    private final Function<T, String> id;
    private final Class<T> type;

    ContentRegistry(String resource, Class<T> type, Function<T, String> id) {
        this.id = id;
        this.type = type;

        try (InputStream stream = ContentRegistry.class.getResourceAsStream("/data/fenvilia/registry/" + resource + ".json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing registry " + resource);
            }

            Gson gson = new Gson();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Bundled entries also go through register, so a duplicate key or id in the resource
            // file makes construction fail.
            json.entrySet().forEach(entry -> register(entry.getKey(), gson.fromJson(entry.getValue(), type)));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read registry " + resource, exception);
        }
    }

    private ContentRegistry(ContentRegistry<T> source) {
        this.id = source.id;
        this.type = source.type;
        this.entries.putAll(source.entries);
    }

    ContentRegistry<T> copy() {
        return new ContentRegistry<>(this);
    }

    T decode(JsonObject json) {
        return new Gson().fromJson(json, type);
    }

    synchronized void replaceWith(ContentRegistry<T> staged) {
        entries.clear();
        entries.putAll(staged.entries);
    }

    public synchronized void register(String key, T entry) {
        if (entry == null || id.apply(entry) == null || key == null || key.isBlank()) {
            throw new IllegalArgumentException("Registry entries require a key and id");
        }
        // byId scans every entry, so each registration takes linear time, and no two entries may
        // share an id even under different keys.
        if (entries.containsKey(key) || byId(id.apply(entry)).isPresent()) {
            throw new IllegalArgumentException("Duplicate registry entry " + key + ": " + id.apply(entry));
        }
        entries.put(key, entry);
    }

    public Optional<T> get(String key) {
        return Optional.ofNullable(entries.get(key));
    }

    /**
     * Numeric keys are stored as decimal text, so get(7) reads the key "7".
     */
    public Optional<T> get(int legacyId) {
        return get(Integer.toString(legacyId));
    }

    public Optional<T> byId(String value) {
        return entries.values().stream().filter(entry -> id.apply(entry).equals(value)).findFirst();
    }

    public Map<String, T> entries() {
        return Collections.unmodifiableMap(entries);
    }

    public static int addonId(String namespace, int localId) {
        if (namespace == null || !namespace.matches("[a-z0-9_.-]+") || localId < 1 || localId > 999) {
            throw new IllegalArgumentException("Expected addon namespace and local ID 1..999");
        }

        // Negative id built from the namespace hash, with the local id in the last three digits
        long hash = Integer.toUnsignedLong(namespace.hashCode());
        // hash % 2_147_482 + 1 lies in 1..2_147_482, so the product plus localId is at most
        // 2_147_482_999, which fits in an int. With a remainder of 41 and localId 7 the result is
        // -(42 * 1000 + 7) = -42007. Every result lies in -2_147_482_999..-1001.
        return -(int) ((hash % 2_147_482L + 1L) * 1000L + localId);
    }

    public void registerAddon(String namespace, int localId, T entry) {
        register(Integer.toString(addonId(namespace, localId)), entry);
    }
}
