/*
 * Records which assembly definitions each player has completed, stored as an attachment on the
 * overworld so it is saved with that level. The map is keyed by the player's UUID string and holds
 * a list of identifiers; completed() reads it and credit() rewrites it.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AssemblyHistory {
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia"
    );
    private static final Codec<Map<String, List<Identifier>>> CODEC = Codec.unboundedMap(
            Codec.STRING, Identifier.CODEC.listOf()
    );
    /**
     * Defaults to an immutable empty map and serializes under the field "history".
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, List<Identifier>>>> HISTORY =
            TYPES.register("exosuit/construction_history", () -> AttachmentType.<Map<String, List<Identifier>>>builder(Map::of)
                    .serialize(CODEC.fieldOf("history")).build());

    public static void register(IEventBus bus) {
        // The deferred register must be attached to a bus before HISTORY can be resolved.
        TYPES.register(bus);
    }

    public static boolean completed(MinecraftServer server, UUID player, Identifier component) {
        return server.overworld().getData(HISTORY).getOrDefault(player.toString(), List.of()).contains(component);
    }

    public static void credit(MinecraftServer server, UUID player, List<Identifier> components) {
        ServerLevel level = server.overworld();
        // The stored map can be immutable (the Map.of() default or an earlier Map.copyOf), so a
        // mutable copy is edited and the whole map is stored back.
        HashMap<String, List<Identifier>> next = new HashMap<>(level.getData(HISTORY));
        // LinkedHashSet keeps the earlier order and drops duplicates: a history of [A, B] credited
        // with [B, C] becomes [A, B, C].
        LinkedHashSet<Identifier> values = new LinkedHashSet<>(next.getOrDefault(player.toString(), List.of()));
        values.addAll(components);
        next.put(player.toString(), List.copyOf(values));
        level.setData(HISTORY, Map.copyOf(next));
    }

    private AssemblyHistory() {
    }
}
