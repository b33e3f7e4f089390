/*
 * Loads assembly recipes from JSON under the exosuit/assembly data path on each server reload and
 * keeps them in a static map keyed by identifier, which get() reads. Each Definition is checked by
 * its codec and constructor. Its available() test combines creative mode, the exosuit unlock and
 * the player's construction history. item() turns an identifier string into a registry item and
 * caches it; the constants name definitions that other code looks up directly.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

public final class AssemblyDefinitions extends SimpleJsonResourceReloadListener<AssemblyDefinitions.Definition> {
    public record Definition(String name, String kind, boolean publicAccess, Map<Identifier, Integer> cost,
            List<Identifier> predecessors, int ticks) {
        /**
         * Codec limits: name is 1 to 64 characters, each cost amount is 1 to 4096, and ticks is 0
         * to 24000. public_access defaults to false and predecessors to an empty list.
         */
        public static final Codec<Definition> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.string(1, 64).fieldOf("name").forGetter(Definition::name),
                Codec.STRING.fieldOf("kind").forGetter(Definition::kind),
                Codec.BOOL.optionalFieldOf("public_access", false).forGetter(Definition::publicAccess),
                Codec.unboundedMap(Identifier.CODEC, Codec.intRange(1, 4096)).fieldOf("cost").forGetter(Definition::cost),
                Identifier.CODEC.listOf().optionalFieldOf("predecessors", List.of()).forGetter(Definition::predecessors),
                Codec.intRange(0, 24000).fieldOf("ticks").forGetter(Definition::ticks)
        ).apply(i, Definition::new));

        public Definition {
            // The copies make the record's map and list immutable.
            cost = Map.copyOf(cost);
            predecessors = List.copyOf(predecessors);
            // Throws on an unknown kind, an empty cost, or more than 32 cost entries. Ticks must
            // be 24000 for suit and conversion and 0 for every other kind, so a module with ticks
            // 100 throws.
            if (!Set.of("suit", "reactor", "energy_system", "module", "machine", "component", "conversion").contains(kind)
                    || cost.isEmpty() || cost.size() > 32
                    || (kind.equals("suit") || kind.equals("conversion") ? ticks != 24000 : ticks != 0))
                throw new IllegalArgumentException("Invalid assembly definition");
        }

        public boolean requiresExosuit() {
            // && binds tighter than ||: reactors always need the exosuit unlock, suits need it
            // only when public_access is false, and other kinds never need it.
            return kind.equals("reactor") || kind.equals("suit") && !publicAccess;
        }

        public boolean available(ServerPlayer player) {
            // Creative players pass outright. Otherwise the exosuit check must pass and every
            // predecessor must be in the player's history, which holds trivially for an empty
            // list.
            return player.isCreative() || (!requiresExosuit() || ExosuitUnlock.canConstruct(player))
                    && predecessors.stream().allMatch(id -> AssemblyHistory.completed(player.level().getServer(), player.getUUID(), id));
        }
    }

    /**
     * Replaced wholesale by apply() on each reload; it starts empty, so get() returns null until
     * the first load.
     */
    private static Map<Identifier, Definition> definitions = Map.of();

    private AssemblyDefinitions() {
        super(Definition.CODEC, FileToIdConverter.json("exosuit/assembly"));
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AddServerReloadListenersEvent.class, event -> event.addListener(
                Identifier.parse("fenvilia:exosuit_assembly"), new AssemblyDefinitions()
        ));
    }

    @Override
    protected void apply(Map<Identifier, Definition> loaded, ResourceManager manager, ProfilerFiller profiler) {
        // An immutable copy, so later changes to the loaded map never reach readers.
        definitions = Map.copyOf(loaded);
    }

    public static Definition get(Identifier id) {
        return definitions.get(id);
    }

    /**
     * Caches registry lookups, keyed by the identifier string.
     */
    private static final ConcurrentMap<String, Item> ITEMS = new ConcurrentHashMap<>();

    public static Item item(String id) {
        // An unknown id throws IllegalArgumentException. computeIfAbsent stores nothing when the
        // function throws, so the lookup is retried on the next call.
        return ITEMS.computeIfAbsent(id, value -> {
            Identifier key = Identifier.parse(value);
            if (!BuiltInRegistries.ITEM.containsKey(key)) throw new IllegalArgumentException("Unknown assembly item " + value);
            return BuiltInRegistries.ITEM.getValue(key);
        });
    }

    public static final Identifier PRIMITIVE = Identifier.parse("fenvilia:primitive_exosuit"),
            MARK2 = Identifier.parse("fenvilia:mark2_exosuit"),
            MARK3 = Identifier.parse("fenvilia:mark3_exosuit"),
            MARK4 = Identifier.parse("fenvilia:mark4_exosuit"),
            MARK5 = Identifier.parse("fenvilia:mark5_exosuit"),
            MARK6 = Identifier.parse("fenvilia:mark6_exosuit"),
            HEAVY1 = Identifier.parse("fenvilia:heavy_assault_mark1_exosuit"),
            REACTOR = Identifier.parse("fenvilia:arc_reactor_i"),
            ENERGY = Identifier.parse("fenvilia:energy_system_i"),
            CONSTRUCTOR = Identifier.parse("fenvilia:advanced_exosuit_constructor"),
            PLATFORM = Identifier.parse("fenvilia:exosuit_dressing_platform");
}
