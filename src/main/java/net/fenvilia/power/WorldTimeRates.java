/*
 * Keeps at most one world-clock speed request per ability instance and works out which multiplier
 * applies to a given server and clock. Abilities add or drop requests through update and remove,
 * and factor and effective read the shared map. Those reads only count sources on the asked server
 * whose owner and ability still pass validation. A post-tick listener prunes invalid sources and
 * recomputes the non-unit factor of every clock in use. It sends a full clock sync only when that
 * set differs from the one last sent.
 */
package net.fenvilia.power;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Time-rate multipliers that abilities apply to world clocks; per clock, the highest-priority valid source wins. */
public final class WorldTimeRates {
    /**
     * The owner is held weakly so the map does not keep the entity reachable, and the level is
     * fixed when the request is made.
     */
    private record Source(WeakReference<LivingEntity> owner, ServerLevel level, Holder<WorldClock> clock,
            float multiplier, int priority) {
        /**
         * Checked on every lookup and tick; the identity test on the power instance drops requests
         * whose power no longer maps to this exact instance on the owner.
         */
        boolean valid(AbilityInstance<?> instance) {
            LivingEntity user = owner.get();
            return user != null && user.isAlive() && !user.isRemoved() && !user.isSpectator()
                    && user.level() == level && instance.isEnabled()
                    && PowerUtil.getPowerHandler(user).getPowerInstance(instance.getPowerInstance().getPowerId()) == instance.getPowerInstance()
                    && instance.getAbility().getStateManager().getEnablingHandler().check(user, instance, DataContext.forAbility(user, instance));
        }
    }

    /**
     * Keyed by identity, so a later update from the same ability instance replaces its earlier
     * request.
     */
    private static final Map<AbilityInstance<?>, Source> SOURCES = new IdentityHashMap<>();
    /**
     * Non-unit factors last broadcast per server; a missing entry means every clock was at 1.0,
     * and weak keys let a discarded server fall out.
     */
    private static final Map<MinecraftServer, Map<Holder<WorldClock>, Float>> SENT = new WeakHashMap<>();
    private static final ThreadLocal<MinecraftServer> TICK_SERVER = new ThreadLocal<>();

    private WorldTimeRates() {
    }

    public static MinecraftServer tickServer() {
        return TICK_SERVER.get();
    }

    public static void enter(MinecraftServer server) {
        TICK_SERVER.set(server);
    }

    public static void exit() {
        TICK_SERVER.remove();
    }

    /**
     * Client-side levels are ignored. An unknown clock id, or a dimension without a default clock
     * when no id is given, clears this instance's request instead of keeping a stale one.
     */
    public static void update(LivingEntity owner, AbilityInstance<?> instance, float multiplier, int priority,
                              Optional<Identifier> clockId) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        Optional<Holder<WorldClock>> clock = clockId.flatMap(id -> level.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK).get(id).map(h -> h));
        if (clockId.isEmpty()) clock = level.dimensionType().defaultClock();
        if (clock.isEmpty()) { SOURCES.remove(instance); return; }
        SOURCES.put(instance, new Source(new WeakReference<>(owner), level, clock.get(), multiplier, priority));
    }

    public static void remove(AbilityInstance<?> instance) {
        SOURCES.remove(instance);
    }

    /**
     * Priority decides first, then the larger magnitude, then the smaller value: priority 2 with
     * 0.5 against priority 2 with -3 gives -3, and 2 against -2 gives -2. Returns 1.0 without a
     * server, with no requests, with the game rule off, or when nothing valid matches.
     */
    public static float factor(MinecraftServer server, Holder<WorldClock> clock) {
        if (server == null || SOURCES.isEmpty() || !server.getGlobalGameRules().get(PowerRules.TIME_ABILITIES_AFFECT_WORLD_TIME.get())) {
            return 1.0F;
        }
        Source selected = null;
        for (var entry : SOURCES.entrySet()) {
            Source next = entry.getValue();
            if (next.level.getServer() != server || !next.clock.equals(clock) || !next.valid(entry.getKey())) continue;
            if (selected == null || next.priority > selected.priority
                    || next.priority == selected.priority && (Math.abs(next.multiplier) > Math.abs(selected.multiplier)
                    || Math.abs(next.multiplier) == Math.abs(selected.multiplier) && next.multiplier < selected.multiplier)) {
                selected = next;
            }
        }
        return selected == null ? 1.0F : selected.multiplier;
    }

    public static float effective(MinecraftServer server, Holder<WorldClock> clock, float base) {
        return base * factor(server, clock);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerTickEvent.Post event) -> {
            // Prunes only this server's invalid sources, leaving other servers' entries to their
            // own ticks.
            SOURCES.entrySet().removeIf(entry -> entry.getValue().level.getServer() == event.getServer()
                    && !entry.getValue().valid(entry.getKey()));
            HashMap<Holder<WorldClock>, Float> current = new HashMap<>();
            HashSet<Holder<WorldClock>> clocks = new HashSet<>();
            for (Source source : SOURCES.values()) {
                if (source.level.getServer() == event.getServer()) clocks.add(source.clock);
            }
            for (Holder<WorldClock> clock : clocks) {
                float factor = factor(event.getServer(), clock);
                // Only factors other than 1.0 are kept, so a clock at normal speed compares equal
                // to an absent one.
                if (factor != 1.0F) current.put(clock, factor);
            }
            Map<Holder<WorldClock>, Float> previous = SENT.getOrDefault(event.getServer(), Map.of());
            // Turning the game rule off empties the map and so triggers one resync back to normal
            // speed. Invalidating every level's tick cache keeps cached environment attributes
            // from outliving the rate change.
            if (!previous.equals(current)) {
                event.getServer().getPlayerList().broadcastAll(event.getServer().clockManager().createFullSyncPacket());
                for (ServerLevel level : event.getServer().getAllLevels()) level.environmentAttributes().invalidateTickCache();
            }
            if (current.isEmpty()) SENT.remove(event.getServer());
            else SENT.put(event.getServer(), Map.copyOf(current));
        });
        // Drops everything tied to the stopped server, including the thread-local on the thread
        // handling this event.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            SOURCES.entrySet().removeIf(entry -> entry.getValue().level.getServer() == event.getServer());
            SENT.remove(event.getServer());
            TICK_SERVER.remove();
        });
    }
}
