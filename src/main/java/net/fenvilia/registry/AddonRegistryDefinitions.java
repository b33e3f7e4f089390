/*
 * Loads addon-supplied registry entries from JSON files into the Fenvilia content registries as
 * one all-or-nothing step. Each registry name is bound to a staging copy of its target registry.
 * install routes every file to its binding by the path segment after the registry directory,
 * checks the namespace and the entry id, and stages the decoded entry. Each binding overwrites its
 * target only after every file is staged and the cross-registry checks pass, so a failure during
 * staging or validation leaves all targets as they were.
 */
package net.fenvilia.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class AddonRegistryDefinitions {
    private static final String DIRECTORY = "fenvilia_registry";

    private AddonRegistryDefinitions() {
    }

    static void load(Map<String, JsonObject> files) {
        install(files, bindings());
    }

    /**
     * The LinkedHashMap keeps this listing order, which is also the commit order. A true flag keys
     * the registry by the addon id derived from local_id, and a third argument writes that id into
     * the named entry field instead.
     */
    private static Map<String, Binding<?>> bindings() {
        LinkedHashMap<String, Binding<?>> bindings = new LinkedHashMap<>();
        named(bindings, "material_entity_sources", FenviliaRegistries.MATERIAL_ENTITY_SOURCES);
        named(bindings, "materials", FenviliaRegistries.MATERIALS);
        named(bindings, "clairvoyance", FenviliaRegistries.CLAIRVOYANCE);
        named(bindings, "colors", FenviliaRegistries.COLORS);
        named(bindings, "color_targets", FenviliaRegistries.COLOR_TARGETS);
        named(bindings, "power_categories", FenviliaRegistries.POWER_CATEGORIES);
        bindings.put("special_powers", new Binding<>(FenviliaRegistries.SPECIAL_POWERS, true));
        bindings.put("weaknesses", new Binding<>(FenviliaRegistries.WEAKNESSES, true));
        bindings.put("genetic_defects", new Binding<>(FenviliaRegistries.GENETIC_DEFECTS, true));
        named(bindings, "cybernetic_slots", FenviliaRegistries.CYBERNETIC_SLOTS);
        // Cybernetics and implants stay keyed by entry id; the derived addon id lands in the
        // entry's score or selection field, which validate then checks for clashes.
        bindings.put("cybernetics", new Binding<>(FenviliaRegistries.CYBERNETICS, true, "score"));
        bindings.put("implants", new Binding<>(FenviliaRegistries.IMPLANTS, true, "selection"));
        named(bindings, "cyberpsychosis", FenviliaRegistries.CYBERPSYCHOSIS);
        named(bindings, "serums", FenviliaRegistries.SERUMS);
        named(bindings, "research_games", FenviliaRegistries.RESEARCH_GAMES);
        named(bindings, "weapons", FenviliaRegistries.WEAPONS);
        named(bindings, "ammunition_forms", FenviliaRegistries.AMMUNITION_FORMS);
        named(bindings, "bullets", FenviliaRegistries.BULLETS);
        return bindings;
    }

    private static <T> void named(Map<String, Binding<?>> bindings, String name, ContentRegistry<T> registry) {
        bindings.put(name, new Binding<>(registry, false));
    }

    static void install(Map<String, JsonObject> files, Map<String, Binding<?>> bindings) {
        // Copying into a TreeMap stages files in key order whatever the caller's map order, so
        // when two files clash the one sorting later is reported.
        for (var file : new TreeMap<>(files).entrySet()) {
            try {
                String[] location = file.getKey().split(":", 2);
                if (location.length != 2 || !location[1].startsWith(DIRECTORY + '/')) {
                    throw new IllegalArgumentException("Expected namespace:fenvilia_registry/registry/name.json");
                }
                // After the "fenvilia_registry/" prefix the first segment names the registry; a
                // path with no further segment is rejected as an unknown registry.
                String[] path = location[1].substring(DIRECTORY.length() + 1).split("/", 2);
                // For example, "mymod:fenvilia_registry/weapons/sword.json" gives path ["weapons",
                // "sword.json"] and the weapons binding; the file name only has to be present.
                Binding<?> binding = bindings.get(path[0]);
                if (path.length != 2 || binding == null) {
                    throw new IllegalArgumentException("Unknown registry " + path[0]);
                }
                binding.stage(location[0], file.getValue());
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("Invalid Fenvilia addon definition " + file.getKey() + ": "
                        + exception.getMessage(), exception);
            }
        }
        // The checks run over the staged copies, which hold the built-in entries plus all addon
        // entries, so clashes between an addon and the base content are caught too.
        validate(bindings);
        bindings.values().forEach(Binding::commit);
    }

    /**
     * The cast is unchecked: the caller picks T, so it must match the named registry's entry type.
     * A name without a binding fails here, so validate checks containsKey first.
     */
    @SuppressWarnings("unchecked")
    private static <T> ContentRegistry<T> staged(Map<String, Binding<?>> bindings, String name) {
        return (ContentRegistry<T>) bindings.get(name).staged;
    }

    /**
     * Each check runs only when every registry it needs is bound, so a partial binding map given
     * to install skips that check instead of failing.
     */
    private static void validate(Map<String, Binding<?>> bindings) {
        if (bindings.containsKey("implants")) {
            ContentRegistry<RegistryEntries.Implant> implants = staged(bindings, "implants");
            HashSet<Integer> selections = new HashSet<>();
            HashSet<String> attachments = new HashSet<>();
            for (RegistryEntries.Implant implant : implants.entries().values()) {
                if (!selections.add(implant.selection()) || !attachments.add(implant.attachment())) {
                    throw new IllegalArgumentException("Duplicate implant selection or attachment: " + implant.id());
                }
            }
        }
        if (bindings.containsKey("special_powers") && bindings.containsKey("power_categories")
                && bindings.containsKey("serums")) {
            FenviliaRegistries.validate(staged(bindings, "special_powers"),
                    staged(bindings, "power_categories"), staged(bindings, "serums"));
        }
        if (bindings.containsKey("cybernetics") && bindings.containsKey("cybernetic_slots")) {
            ContentRegistry<RegistryEntries.Cybernetic> cybernetics = staged(bindings, "cybernetics");
            ContentRegistry<Object> slots = staged(bindings, "cybernetic_slots");
            HashSet<String> values = new HashSet<>();
            for (RegistryEntries.Cybernetic entry : cybernetics.entries().values()) {
                for (String slot : entry.slots()) {
                    // The slot must be a key in the staged slot registry, and a slot may carry a
                    // given score only once: two cybernetics on slot "arm" with score 3 collide on
                    // "arm:3".
                    if (slots.get(slot).isEmpty() || !values.add(slot + ":" + entry.score())) {
                        throw new IllegalArgumentException("Unknown cybernetic slot or duplicate slot value: "
                                + entry.id() + " / " + slot);
                    }
                }
            }
        }
        if (bindings.containsKey("colors")) {
            ContentRegistry<RegistryEntries.PowerColor> colors = staged(bindings, "colors");
            java.util.HashSet<Integer> values = new java.util.HashSet<>();
            for (RegistryEntries.PowerColor color : colors.entries().values()) {
                if (!values.add(color.value())) {
                    throw new IllegalArgumentException("Duplicate power color value: " + color.value());
                }
            }
        }
    }

    static final class Binding<T> {
        private final ContentRegistry<T> target;
        private final ContentRegistry<T> staged;
        private final boolean numeric;
        private final String numericField;

        Binding(ContentRegistry<T> target, boolean numeric) {
            this(target, numeric, "");
        }

        Binding(ContentRegistry<T> target, boolean numeric, String numericField) {
            this.target = target;
            this.staged = target.copy();
            this.numeric = numeric;
            this.numericField = numericField;
        }

        /**
         * Deep-copying the entry lets the numeric field be added without changing the parsed file.
         * The id must carry the namespace prefix, e.g. "mymod:plasma_rifle" for mymod, and
         * Pattern.quote makes any dot in the namespace literal.
         */
        void stage(String namespace, JsonObject definition) {
            // Addons may not write into the minecraft or fenvilia namespaces.
            if (!namespace.matches("[a-z0-9_.-]+") || namespace.equals("minecraft")
                    || namespace.equals("fenvilia")) {
                throw new IllegalArgumentException("Use your own addon namespace");
            }
            JsonObject json = definition.getAsJsonObject("entry").deepCopy();
            String id = json.get("id").getAsString();
            if (!id.matches(Pattern.quote(namespace) + ":[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Entry id must belong to namespace " + namespace);
            }

            String key;
            if (numeric) {
                JsonElement localId = definition.get("local_id");
                // This rejects a missing, non-numeric or fractional local_id. 3.0 passes because
                // stripTrailingZeros gives scale 0, while 3.5 keeps scale 1. addonId enforces the
                // range 1..999, and a value beyond int range makes intValueExact throw.
                if (localId == null || !localId.isJsonPrimitive()
                        || !localId.getAsJsonPrimitive().isNumber()
                        || localId.getAsBigDecimal().stripTrailingZeros().scale() > 0) {
                    throw new IllegalArgumentException("A whole-number local_id in 1..999 is required");
                }
                int value = ContentRegistry.addonId(namespace, localId.getAsBigDecimal().intValueExact());
                // Without a numeric field the key is the addon id as text, e.g. "-42007", which
                // get(int) can look up.
                key = Integer.toString(value);
                if (!numericField.isEmpty()) {
                    // The numeric id is stored in the entry itself, so the entry stays keyed by its id
                    json.addProperty(numericField, value);
                    key = id;
                }
            } else {
                key = id;
                if (definition.has("local_id")) {
                    throw new IllegalArgumentException("This registry uses namespaced ids, not local_id");
                }
            }

            staged.register(key, staged.decode(json));
        }

        void commit() {
            target.replaceWith(staged);
        }
    }
}
