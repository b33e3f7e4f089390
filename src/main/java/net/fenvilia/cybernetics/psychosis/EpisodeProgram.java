/*
 * Compiles each cyberpsychosis episode's JSON conditions and start, tick and end action lists into
 * Palladium condition and action objects, and caches them per episode instance. prepare empties
 * the cache and compiles every registered episode against the server's registries; get compiles
 * lazily on a miss. eligible tests the condition against a player-only context, while context
 * builds the richer context that episode actions run with, carrying the session under SESSION and
 * the session's target when present. Because the cache is keyed by instance, clear or prepare must
 * run when episodes are reloaded so programs from older instances are dropped.
 */
package net.fenvilia.cybernetics.psychosis;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.registry.FenviliaRegistries;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.context.DataContextKeys;

/** Compiled Palladium action/condition programs for one loaded episode generation. */
public record EpisodeProgram(Condition condition, List<Action> start, List<Action> tick, List<Action> end) {
    /**
     * Identity keys mean a reloaded episode that is equal but not the same object gets its own
     * entry instead of reusing an old program.
     */
    private static final Map<Episode, EpisodeProgram> CACHE = new IdentityHashMap<>();
    /**
     * PsychosisBehaviourAction reads this key to find the running episode; contexts from eligible
     * never carry it.
     */
    public static final ContextKey<Cyberpsychosis.Session> SESSION =
            new ContextKey<>(Identifier.parse("fenvilia:cyberpsychosis_session"));

    public static void prepare(MinecraftServer server) {
        // Clearing first ensures no program compiled for a previous registry load survives
        // alongside the new ones.
        clear();
        for (Episode e : FenviliaRegistries.CYBERPSYCHOSIS.entries().values()) {
            CACHE.put(e, compile(e, server.registryAccess()));
        }
    }

    public static void clear() {
        CACHE.clear();
    }

    public static EpisodeProgram get(Episode episode, HolderLookup.Provider registries) {
        // If compile throws, computeIfAbsent stores nothing, so the same episode will be compiled
        // again on the next call.
        return CACHE.computeIfAbsent(episode, e -> compile(e, registries));
    }

    public static EpisodeProgram compile(Episode episode, HolderLookup.Provider registries) {
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        // A missing or JSON-null conditions field gives a null condition, which eligible treats as
        // always passing; a parse error throws IllegalArgumentException naming the episode id.
        Condition condition = episode.conditions() == null || episode.conditions().isJsonNull() ? null
                : Condition.CODEC.parse(ops, episode.conditions()).getOrThrow(message ->
                        new IllegalArgumentException(episode.id() + " conditions: " + message));
        return new EpisodeProgram(condition,
                actions(episode.id(), "start_actions", episode.startActions(), registries),
                actions(episode.id(), "tick_actions", episode.tickActions(), registries),
                actions(episode.id(), "end_actions", episode.endActions(), registries));
    }

    private static List<Action> actions(String id, String field, JsonElement json,
            HolderLookup.Provider registries) {
        // An absent or null list compiles to an empty list, so that phase simply runs no actions.
        if (json == null || json.isJsonNull()) return List.of();
        List<Action> actions = Action.LIST_CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json)
                .getOrThrow(message -> new IllegalArgumentException(id + " " + field + ": " + message));
        // List.copyOf returns an unmodifiable list, so the compiled program cannot be altered
        // through its action lists.
        return List.copyOf(actions);
    }

    public boolean eligible(ServerPlayer player) {
        return condition == null || condition.test(DataContext.forEntity(player));
    }

    public static DataContext context(ServerPlayer player, Cyberpsychosis.Session session) {
        DataContext context = DataContext.forEntity(player)
                .with(DataContextKeys.SOURCE, player)
                .with(SESSION, session);
        LivingEntity target = session.target(player);
        // The target is added only when the session reports one for this player; otherwise actions
        // see no TARGET value.
        if (target != null) context.with(DataContextKeys.TARGET, target);
        return context;
    }
}
