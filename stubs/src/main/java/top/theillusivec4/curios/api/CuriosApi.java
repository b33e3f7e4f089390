// Stand-in for Curios' CuriosApi: only the members Fenvilia uses.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Entry point to the curio inventories. Each living entity gets an inventory on first use, holding
 * the slot types that Curios' data assigns to its entity type ({@code data/<ns>/curios/entities/*.json},
 * each slot type sized by {@code data/<ns>/curios/slots/<id>.json}). On the server, putting a different stack into a
 * slot tells a curio item it is equipped (or its stack changed) and posts {@link CurioChangeEvent.Item}.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());
    /** Entity type id to its slot types and their sizes, read from the data on first use. */
    private static Map<String, Map<String, Integer>> assigned;

    private CuriosApi() {
    }

    /**
     * Whether the stack worn in the slot may be taken off, asked before a curio comes off: the item's
     * own answer, unless a listener of the can-unequip event gives another.
     */
    public static boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        boolean allowed = !(stack.getItem() instanceof top.theillusivec4.curios.api.type.capability.ICurioItem curio) || curio.canUnequip(slotContext, stack);
        Boolean result = NeoForge.EVENT_BUS.post(new top.theillusivec4.curios.api.event.CurioCanUnequipEvent(slotContext, stack)).getUnequipResult();
        return result == null ? allowed : result;
    }

    /**
     * Whether the stack may go into the slot, by Curios' tag validator: the item is in the slot
     * type's item tag ({@code curios:<slot type>}) or in {@code curios:curio}, which every slot takes.
     */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return stack.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("curios", slotContext.identifier())))
                || stack.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("curios", "curio")));
    }

    /** The entity's curio inventory. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(entity, Inventory::new));
    }

    /**
     * Reads, once, Curios' slot data on the class path: each {@code curios/entities} file gives its
     * entity types ({@code "player"} meaning {@code minecraft:player}) its slot types, each sized by
     * that slot type's {@code curios/slots} file (1 when it has none).
     */
    private static synchronized Map<String, Map<String, Integer>> slotData() {
        if (assigned != null) return assigned;
        Map<String, Integer> sizes = new LinkedHashMap<>();
        Map<String, java.util.List<com.google.gson.JsonObject>> files = Map.of("slots", new java.util.ArrayList<>(), "entities", new java.util.ArrayList<>());
        try {
            // This stub reads only the class path, once, and uses only the size, entities and
            // slots fields; Curios reads slot data from data packs on every reload.
            for (var url : new java.util.LinkedHashSet<>(Collections.list(CuriosApi.class.getClassLoader().getResources("data")))) {
                try (var fs = url.getProtocol().equals("jar") ? java.nio.file.FileSystems.newFileSystem(url.toURI(), Map.of()) : null;
                     var walk = java.nio.file.Files.walk(fs != null ? fs.getPath("/data") : java.nio.file.Paths.get(url.toURI()))) {
                    for (var file : walk.filter(f -> f.toString().endsWith(".json") && f.getParent().getParent() != null
                            && f.getParent().getParent().getFileName().toString().equals("curios")).toList()) {
                        var kind = files.get(file.getParent().getFileName().toString());
                        if (kind == null) continue;
                        var json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
                        if (kind == files.get("slots")) sizes.put(file.getFileName().toString().replace(".json", ""), json.has("size") ? json.get("size").getAsInt() : 1);
                        else kind.add(json);
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the Curios slot data", e);
        }
        Map<String, Map<String, Integer>> result = new LinkedHashMap<>();
        for (var json : files.get("entities")) {
            for (var type : json.getAsJsonArray("entities")) {
                var slots = result.computeIfAbsent(net.minecraft.resources.Identifier.parse(type.getAsString()).toString(), t -> new LinkedHashMap<>());
                for (var slot : json.getAsJsonArray("slots")) slots.put(slot.getAsString(), sizes.getOrDefault(slot.getAsString(), 1));
            }
        }
        return assigned = result;
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory(LivingEntity entity) {
            this.entity = entity;
            var type = entity.getType() == net.minecraft.world.entity.EntityType.PLAYER ? "minecraft:player"
                    : String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
            slotData().getOrDefault(type, Map.of()).forEach((id, size) -> {
                Stacks stacks = new Stacks(entity, id, size);
                curios.put(id, () -> stacks);
            });
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return Collections.unmodifiableMap(curios);
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(curios.get(identifier));
        }
    }

    private static final class Stacks implements IDynamicStackHandler {
        private final LivingEntity entity;
        private final String identifier;
        private final ItemStack[] stacks;

        Stacks(LivingEntity entity, String identifier, int size) {
            this.entity = entity;
            this.identifier = identifier;
            this.stacks = new ItemStack[size];
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // This stub tells the new item and posts the event as soon as the slot is set, and
            // never tells the old item it came off; Curios notices the change on the entity's next
            // tick.
            ItemStack old = stacks[slot];
            stacks[slot] = stack;
            // The client's copy takes the stacks the server sends; the change is the server's to tell.
            if (!ItemStack.matches(old, stack) && !entity.level().isClientSide()) {
                SlotContext context = new SlotContext(identifier, entity, slot, false, true);
                // The same item with other contents: the curio item hears of the change; another item hears it is equipped.
                if (stack.getItem() instanceof ICurioItem curio) {
                    if (!old.isEmpty() && old.getItem() == stack.getItem()) curio.onStateChange(context, old, stack);
                    else curio.onEquip(context, old, stack);
                }
                NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(entity, context, old, stack));
            }
        }
    }
}
