/*
 * Keeps the chunks around a linked AI terminal loaded, so that a player whose implanted chip
 * matches it can reach it remotely. A Link stored on the chip names the terminal's dimension,
 * position, production id and workspace. Every 20 server ticks, refresh turns each eligible
 * player's link into a Lease that holds chunk tickets, with at most 256 chunks across all leases.
 * connected is true only once the player's own lease has every chunk loaded. Requests made before
 * that are queued by defer and replayed on a later tick, or dropped after 600 game ticks.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.cybernetics.CyberneticItems;

/** Loads the chunks needed by server-side work tracked from an implanted AI and its authorized terminal. */
public final class AIRemote {
    /**
     * Stored on the implanted chip under the REMOTE component; terminal holds the terminal's
     * production id, which is also the key into ACTIVE.
     */
    public record Link(Identifier dimension, BlockPos position, UUID terminal, AIWorkspace workspace) {
        public static final Codec<Link> CODEC = RecordCodecBuilder.create(i -> i.group(Identifier.CODEC.fieldOf("dimension").forGetter(Link::dimension),
                BlockPos.CODEC.fieldOf("position").forGetter(Link::position), UUIDUtil.CODEC.fieldOf("terminal").forGetter(Link::terminal),
                AIWorkspace.CODEC.fieldOf("workspace").forGetter(Link::workspace)).apply(i, Link::new));
    }
    private static final DeferredRegister<TicketType> TYPES = DeferredRegister.create(Registries.TICKET_TYPE, "fenvilia");
    private static final Supplier<TicketType> TICKET = TYPES.register("ai_remote", () -> new TicketType(60L, 14));
    /**
     * Leases keyed by terminal production id, so a terminal carries at most one lease, owned by
     * whichever player created it.
     */
    private static final Map<UUID, Lease> ACTIVE = new HashMap<>();
    /**
     * Queued requests keyed by player UUID; a newer defer for the same player replaces the older
     * entry.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * text is the message exactly as typed; until is the game time after which the request is
     * abandoned.
     */
    private record Pending(String text, long until) {}

    private static final class Lease {
        final UUID player;
        final Link link;
        final ServerLevel level;
        final Set<ChunkPos> chunks;
        /**
         * True when every chunk was loaded at the last refresh, so it can lag actual loading by up
         * to one refresh pass.
         */
        boolean ready;

        Lease(ServerPlayer p, Link link) {
            // Calling refresh here requests tickets at once, so a new lease starts loading without
            // waiting for the next periodic pass.
            player = p.getUUID(); this.link = link; level = p.level(); chunks = chunks(link); refresh();
        }

        void refresh() {
            for (ChunkPos c : chunks) level.getChunkSource().addTicketWithRadius(TICKET.get(), c, 1);
            // getChunkNow only reports chunks already loaded, so ready stays false while any
            // ticketed chunk is still loading.
            ready = chunks.stream().allMatch(c -> level.getChunkSource().getChunkNow(c.x(), c.z()) != null);
        }

        void close() {
            // Removes the same ticket type and radius added in refresh; every removal from ACTIVE
            // in this class is paired with close.
            for (ChunkPos c : chunks) level.getChunkSource().removeTicketWithRadius(TICKET.get(), c, 1);
        }

        boolean ready() {
            return ready;
        }
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Leases are rebuilt every 20 server ticks, while pending requests are checked on
            // every tick.
            if (e.getServer().getTickCount() % 20 == 0) refresh(e.getServer());
            // Iterates over a copy because entries are removed inside the loop.
            for (UUID id : List.copyOf(PENDING.keySet())) {
                ServerPlayer p = e.getServer().getPlayerList().getPlayer(id);
                Pending pending = PENDING.get(id);
                // Players who left or lost eligibility are dropped without a message.
                if (p == null || !eligible(p)) {
                    PENDING.remove(id);
                } else if (p.level().getGameTime() > pending.until()) {
                    PENDING.remove(id);
                    p.sendSystemMessage(Component.literal("AI terminal connection is unavailable. Check the linked terminal and loading capacity."));
                } else {
                    AITerminal t = terminal(p);
                    // Replays the original raw text once the terminal is found and the player's
                    // own lease is ready.
                    if (t != null && connected(p, t)) { PENDING.remove(id); AIConversations.remoteRequest(p, pending.text()); }
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            PENDING.remove(e.getEntity().getUUID());
            // Leases are keyed by terminal, not player, so the map is scanned for those owned by
            // the departing player.
            for (UUID key : List.copyOf(ACTIVE.keySet()))
                if (ACTIVE.get(key).player.equals(e.getEntity().getUUID())) ACTIVE.remove(key).close();
        });
        // The maps are static, so without clearing them, leases that refer to a stopped server's
        // levels would remain.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { ACTIVE.values().forEach(Lease::close); ACTIVE.clear(); PENDING.clear(); });
    }

    private static Set<ChunkPos> chunks(Link link) {
        var b = link.workspace().bounds(link.position());
        HashSet<ChunkPos> result = new HashSet<>();
        // Block bounds become chunk coordinates by >> 4, treating max as exclusive, hence the -1.
        // For minX 0 and maxX 32, x runs from 0 to 31 >> 4 = 1, giving chunks 0 and 1.
        for (int x = (int) b.minX >> 4; x <= ((int) b.maxX - 1) >> 4; x++)
            for (int z = (int) b.minZ >> 4; z <= ((int) b.maxZ - 1) >> 4; z++) result.add(new ChunkPos(x, z));
        return Set.copyOf(result);
    }

    private static Link link(Player p) {
        return AIImplant.implantedChip(p).get(AIComponents.REMOTE.get());
    }

    private static boolean eligible(ServerPlayer p) {
        Link link = link(p);
        // A link counts only while the player is in the dimension it was made in.
        return AIImplant.implantedAvailable(p) && link != null && link.dimension().equals(p.level().dimension().identifier());
    }

    public static boolean linked(Player p, AITerminal t) {
        Link link = link(p);
        return link != null && link.terminal().equals(t.productionId()) && link.dimension().equals(t.getLevel().dimension().identifier());
    }

    private static boolean matches(ServerPlayer p, AITerminal t) {
        // Both chips must be bound and have the same owner and the same identity id, and the
        // terminal must allow the player; Objects.equals also treats two absent owners as equal.
        ItemStack local = AIImplant.implantedChip(p), remote = t.chip();
        return AIAccess.bound(local) && AIAccess.bound(remote)
                && Objects.equals(local.get(AIComponents.OWNER.get()), remote.get(AIComponents.OWNER.get()))
                && local.get(AIComponents.IDENTITY.get()).id().equals(remote.get(AIComponents.IDENTITY.get()).id())
                && t.allowed(p);
    }

    public static AITerminal terminal(ServerPlayer p) {
        if (!eligible(p)) return null;
        Link link = link(p);
        // getChunkNow does not load the chunk, so this returns null until the terminal's chunk is
        // already loaded.
        var chunk = p.level().getChunkSource().getChunkNow(link.position().getX() >> 4, link.position().getZ() >> 4);
        if (chunk == null) return null;
        return chunk.getBlockEntity(link.position()) instanceof AITerminal t && linked(p, t) && matches(p, t) ? t : null;
    }

    public static boolean connected(Player p, AITerminal t) {
        if (!(p instanceof ServerPlayer server) || !eligible(server) || p.level() != t.getLevel() || !linked(p, t) || !matches(server, t)) return false;
        Lease lease = ACTIVE.get(t.productionId());
        // Only the lease owner is connected; another player linked to the same terminal maps to
        // the same key but not to this lease.
        return lease != null && lease.player.equals(p.getUUID()) && lease.ready();
    }

    public static String toggle(ServerPlayer p, AITerminal t) {
        // Both linking and unlinking require the player to be in local contact with the terminal.
        if (!t.localContact(p) || !AIImplant.implantedAvailable(p) || !matches(p, t)) return "An active implanted Chip with the same owner and AI identity is required.";
        ItemStack chip = AIImplant.implantedChip(p);
        // An existing link to this terminal is removed and its lease closed; otherwise a new link
        // is written with the terminal's current workspace.
        if (linked(p, t)) {
            chip.remove(AIComponents.REMOTE.get());
            Lease old = ACTIVE.remove(t.productionId());
            if (old != null) old.close();
        } else chip.set(AIComponents.REMOTE.get(), new Link(p.level().dimension().identifier(), t.getBlockPos(),
                t.productionId(), t.workspace()));
        CyberneticItems.install(p, "ai", chip);
        // Refreshing right away creates or drops the lease without waiting for the next 20-tick
        // pass.
        refresh(p.level().getServer());
        // The message is chosen from the link state after the change.
        return linked(p, t) ? "Implant linked. Remote requests use this terminal's storage." : "Implant disconnected from terminal.";
    }

    private static void refresh(MinecraftServer server) {
        HashSet<UUID> keep = new HashSet<>();
        // Running total of chunks granted so far this pass, in player-list order.
        int used = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!eligible(p)) continue;
            Link link = link(p);
            AITerminal t = terminal(p);
            // Keeps the stored link in step with the terminal's workspace; the changed link then
            // fails the equality check below, so the lease is rebuilt with the new chunk set.
            if (t != null && !link.workspace().equals(t.workspace())) {
                link = new Link(link.dimension(), link.position(), link.terminal(), t.workspace());
                AIImplant.implantedChip(p).set(AIComponents.REMOTE.get(), link);
            }
            Set<ChunkPos> chunks = chunks(link);
            // A player whose chunks would push the total past 256 is skipped, and their lease is
            // closed at the end of the pass. Later players with smaller areas may still fit: with
            // 250 used, a 9-chunk link is skipped but a 4-chunk one is granted.
            if (used + chunks.size() > 256) continue;
            used += chunks.size();
            Lease old = ACTIVE.get(link.terminal());
            if (old != null && !old.link.equals(link)) { ACTIVE.remove(link.terminal()).close(); old = null; }
            // Only a ready lease shows that the terminal's chunk was loaded, so a missing terminal
            // then means it is gone or no longer matches; the link and any queued request are
            // cleared. Before readiness, null may just mean the chunk is still loading.
            if (old != null && old.ready() && t == null) {
                ACTIVE.remove(link.terminal()).close();
                AIImplant.implantedChip(p).remove(AIComponents.REMOTE.get());
                PENDING.remove(p.getUUID());
                p.sendSystemMessage(Component.literal("Linked AI terminal is no longer available. Link a terminal again."));
                continue;
            }
            if (old == null) { old = new Lease(p, link); ACTIVE.put(link.terminal(), old); }
            old.refresh();
            keep.add(link.terminal());
        }
        // Leases not renewed this pass, including those of ineligible or over-budget players, are
        // closed.
        for (UUID key : List.copyOf(ACTIVE.keySet())) if (!keep.contains(key)) ACTIVE.remove(key).close();
    }

    public static int activeChunks() {
        // Sums per-lease sizes, so a chunk covered by two overlapping leases counts twice.
        return ACTIVE.values().stream().mapToInt(l -> l.chunks.size()).sum();
    }

    public static boolean routed(String request) {
        // Only requests whose AIIntents.match result is one of these names wait for a remote
        // terminal.
        return Set.of("count", "locate", "plan", "maximum", "craft", "cancel", "status").contains(AIIntents.match(request));
    }

    /** Defers a network request until the linked terminal is connected. */
    public static boolean defer(ServerPlayer p, String raw) {
        if (!eligible(p)) return false;
        AIIdentity identity = AIImplant.implantedChip(p).get(AIComponents.IDENTITY.get());
        String text = AIConversations.normalize(raw), name = AIConversations.normalize(identity.name());
        String request = null;
        for (String prefix : List.of("", "hey ", "hello ", "hi ")) {
            // Example: if the name normalizes to nova and the text is hey nova count iron, the hey
            // prefix matches and request becomes count iron. The name must be followed by a space
            // and further text.
            if (text.startsWith(prefix + name + " ")) { request = text.substring((prefix + name).length()).strip(); break; }
        }
        // False means the caller should handle the message itself: it is not addressed to the AI,
        // not a routed intent, or the terminal is already connected.
        if (request == null || !routed(request) || terminal(p) != null && connected(p, terminal(p))) return false;
        // The connecting notice is sent only when no request is already queued for this player.
        if (!PENDING.containsKey(p.getUUID())) p.sendSystemMessage(Component.literal(identity.name() + ": Connecting to the linked terminal.").withColor(identity.color()));
        // Stores the raw text, replacing any earlier queued request and restarting the 600-tick
        // deadline.
        PENDING.put(p.getUUID(), new Pending(raw, p.level().getGameTime() + 600L));
        return true;
    }

    private AIRemote() {}
}
