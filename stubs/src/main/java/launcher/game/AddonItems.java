// Part of the stand-in host: Palladium's addon-pack items, read from addon/<namespace>/items/<name>.json.
package launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Registers one item per addon item definition. Every field is optional:
 * {@code {"max_stack_size": 1, "equippable": "head", "components": {"<component type>": <value>},
 * "powers": {"mainhand": ["<power>"], "curios:<slot type>": ["<power>"]}}}. Components are read with
 * their type's codec; the powers are granted while the item is in that equipment slot, or worn in
 * that Curios slot type (see {@link ProvidedPowers}).
 */
public final class AddonItems {
    private static final Map<Item, Map<EquipmentSlot, List<Identifier>>> POWERS = new HashMap<>();
    private static final Map<Item, Map<String, List<Identifier>>> CURIO_POWERS = new HashMap<>();

    private AddonItems() {
    }

    /** Registers an item for each addon item definition on the class path, {@code addon/<namespace>/items/<name>.json}. */
    public static void registerAll() throws java.io.IOException, java.net.URISyntaxException {
        GameHost.jsonFiles("addon", "items").forEach(AddonItems::register);
    }

    /** Registers the item {@code id} made from its definition, unless the id is taken. */
    public static void register(Identifier id, JsonElement definition) {
        if (BuiltInRegistries.ITEM.containsKey(id)) return;
        JsonObject json = definition.getAsJsonObject();
        Item.Properties properties = new Item.Properties();
        if (json.has("max_stack_size")) properties.stacksTo(json.get("max_stack_size").getAsInt());
        if (json.has("equippable")) {
            EquipmentSlot slot = EquipmentSlot.CODEC.parse(JsonOps.INSTANCE, json.get("equippable")).getOrThrow();
            properties.component(DataComponents.EQUIPPABLE, new Equippable(slot, null, Optional.empty(), Optional.empty(),
                    Optional.empty(), true, true, true, true, false, null));
        }
        if (json.has("components")) {
            Registry<DataComponentType<?>> types = Registry.forKey(Registries.DATA_COMPONENT_TYPE);
            for (var entry : json.getAsJsonObject("components").entrySet()) {
                DataComponentType<?> type = types.getValue(Identifier.parse(entry.getKey()));
                if (type == null || type.codec() == null) throw new IllegalArgumentException("Item " + id + ": unknown component " + entry.getKey());
                component(properties, type, entry.getValue(), id);
            }
        }
        Item item = new Item(properties);
        BuiltInRegistries.ITEM.register(id, item);
        if (json.has("powers")) {
            Map<EquipmentSlot, List<Identifier>> powers = new EnumMap<>(EquipmentSlot.class);
            for (var entry : json.getAsJsonObject("powers").entrySet()) {
                List<Identifier> ids = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(power -> ids.add(Identifier.parse(power.getAsString())));
                if (entry.getKey().startsWith("curios:")) {
                    CURIO_POWERS.computeIfAbsent(item, i -> new HashMap<>()).put(entry.getKey().substring("curios:".length()), ids);
                    continue;
                }
                powers.put(EquipmentSlot.CODEC.parse(JsonOps.INSTANCE, new com.google.gson.JsonPrimitive(entry.getKey())).getOrThrow(), ids);
            }
            POWERS.put(item, powers);
        }
    }

    private static <T> void component(Item.Properties properties, DataComponentType<T> type, JsonElement value, Identifier id) {
        properties.component(type, type.codec().parse(JsonOps.INSTANCE, value)
                .getOrThrow(error -> new IllegalArgumentException("Item " + id + ": " + error)));
    }

    /** The powers the item grants while it is in {@code slot}. */
    public static List<Identifier> powers(Item item, EquipmentSlot slot) {
        return POWERS.getOrDefault(item, Map.of()).getOrDefault(slot, List.of());
    }

    /** The powers the item grants while it is worn in the Curios slot type {@code slot}. */
    public static List<Identifier> curioPowers(Item item, String slot) {
        return CURIO_POWERS.getOrDefault(item, Map.of()).getOrDefault(slot, List.of());
    }
}
