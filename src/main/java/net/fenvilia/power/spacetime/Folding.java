/*
 * Lets an entity with an unlocked spatial folding ability mark two target planes in its current
 * dimension, open a linked pair of portals between them, and stream the far side of each portal to
 * nearby players. mark and open keep the endpoints in a persistent attachment; open creates an
 * Active pair that holds chunk tickets and waits in the server tick until every chunk around both
 * ends is loaded, then charges stamina, marks it ready and broadcasts the level's portal list.
 * Clients send watch requests that create or refresh a View, which leases a 7x7 chunk window
 * around the viewer's mapped eye position. The tick handler drains each view's chunk queue at a
 * per-viewer rate and sends entity frames every 5 game ticks.
 */
package net.fenvilia.power.spacetime;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.fenvilia.power.StaminaAccounting;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

/** Authoritative data/session ownership. Simulation tickets persist through briefly unloaded chunks
 *  but unload on cancel/death/logout/dimension change/max duration. */
public final class Folding {
    private Folding() {}

    /**
     * Endpoints persisted on the entity; dimension is the level id the planes were marked in, so
     * endpoints from another dimension can be detected and dropped.
     */
    public record Saved(String dimension, Optional<FoldGeometry.Plane> a, Optional<FoldGeometry.Plane> b) {
        /**
         * Both planes are optional fields, so a save holding only one endpoint, or none, still
         * decodes.
         */
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Saved::dimension),
                FoldGeometry.Plane.CODEC.optionalFieldOf("a").forGetter(Saved::a),
                FoldGeometry.Plane.CODEC.optionalFieldOf("b").forGetter(Saved::b)).apply(i, Saved::new));
    }

    private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * The default holds no planes, so open rejects it until both are marked; copyOnDeath carries
     * the endpoints over to the respawned entity.
     */
    private static final Supplier<AttachmentType<Saved>> ENDPOINTS = DATA.register("fold_endpoints", () -> AttachmentType
            .builder(() -> new Saved("", Optional.empty(), Optional.empty())).serialize(Saved.CODEC.fieldOf("endpoints")).copyOnDeath().build());
    private static final DeferredRegister<TicketType> TICKETS = DeferredRegister.create(Registries.TICKET_TYPE, "fenvilia");
    /**
     * Ticket type used for every chunk an Active pair keeps loaded.
     */
    private static final Supplier<TicketType> SIM = TICKETS.register("fold_endpoints", () -> new TicketType(100L, 14));
    private record SimKey(ServerLevel level, ChunkPos chunk) {}
    /**
     * Reference counts per level and chunk, so overlapping pairs share one ticket: two pairs
     * covering a chunk give a count of 2, and the ticket is removed only when the second pair
     * closes.
     */
    private static final Map<SimKey, Integer> SIM_REFS = new HashMap<>();
    /**
     * One pair per owner, since open closes the previous one first; insertion order sets the order
     * of the broadcast portal list.
     */
    private static final Map<UUID, Active> ACTIVE = new LinkedHashMap<>();
    /**
     * Last broadcast list of ready portals per level; a level with none has no entry.
     */
    private static final Map<ServerLevel, List<FoldPackets.Portal>> SNAPSHOTS = new HashMap<>();
    /**
     * One continuous view per viewer, portal and direction.
     */
    private static final Map<ViewKey, View> VIEWS = new LinkedHashMap<>();
    /**
     * Running totals of Actors packets and actor rows sent, only ever increased.
     */
    public static long actorRowsSent, actorPacketsSent;
    private record ViewKey(UUID viewer, UUID portal, boolean reverse) {}

    /**
     * A pair between it being opened and being closed; ready stays false until every ticketed
     * chunk and its entities are loaded.
     */
    private static final class Active implements AutoCloseable {
        final LivingEntity owner;
        final ServerLevel level;
        FoldPackets.Portal portal;
        final Set<ChunkPos> chunks;
        long deadline;
        boolean ready;

        Active(LivingEntity user, Saved saved) {
            owner = user;
            level = (ServerLevel) user.level();
            // The expiry set here is provisional; the tick handler replaces it with a fresh 1200
            // ticks at the moment the pair becomes ready.
            portal = new FoldPackets.Portal(UUID.randomUUID(), user.getUUID(), level.dimension().identifier().toString(),
                    saved.a.orElseThrow(), saved.b.orElseThrow(), level.getGameTime() + 1200L);
            // Wall-clock deadline of 5 seconds for both ends to finish loading, measured in
            // nanoseconds rather than game ticks.
            deadline = System.nanoTime() + 5_000_000_000L;
            chunks = new HashSet<>();
            // A set, so chunks shared by two nearby ends are ticketed and counted once.
            for (FoldGeometry.Plane p : List.of(portal.a(), portal.b()))
                chunks.addAll(SpatialOperations.chunks(BlockPos.containing(p.center()), 18));
            for (ChunkPos c : chunks) {
                SimKey key = new SimKey(level, c);
                SIM_REFS.merge(key, 1, Integer::sum);
                level.getChunkSource().addTicketWithRadius(SIM.get(), c, 2);
            }
        }

        @Override public void close() {
            for (ChunkPos c : chunks) {
                SimKey key = new SimKey(level, c);
                // A missing key defaults to 1, giving 0, so the ticket is removed rather than the
                // count going negative.
                int count = SIM_REFS.getOrDefault(key, 1) - 1;
                if (count > 0) SIM_REFS.put(key, count);
                else {
                    SIM_REFS.remove(key);
                    level.getChunkSource().removeTicketWithRadius(SIM.get(), c, 2);
                }
            }
            // Views watching this portal lose their chunk leases and cached actor data along with
            // the pair.
            VIEWS.entrySet().removeIf(e -> {
                if (!e.getKey().portal.equals(portal.id())) return false;
                e.getValue().close();
                return true;
            });
        }
    }

    /**
     * Far-side stream for one viewer: loaded holds chunks already sent, pending holds chunks still
     * to send in send order, and actorData holds the entity data last sent, for delta frames.
     */
    private static final class View implements AutoCloseable {
        final ServerPlayer viewer;
        final Active pair;
        final boolean reverse;
        long until;
        ChunkPos center;
        final List<ChunkRetention.Lease> leases = new ArrayList<>();
        final Set<ChunkPos> loaded = new HashSet<>();
        final LinkedHashSet<ChunkPos> pending = new LinkedHashSet<>();
        final Map<UUID, List<SynchedEntityData.DataValue<?>>> actorData = new HashMap<>();

        View(ServerPlayer user, Active pair, boolean reverse) {
            viewer = user;
            this.pair = pair;
            this.reverse = reverse;
            refresh();
        }

        /** 7x7 continuous view window centred on the viewer's remote-side eye chunk. */
        void refresh() {
            // The view expires 60 game ticks after its last refresh unless watch refreshes it
            // again.
            until = pair.level.getGameTime() + 60L;
            var remote = pair.portal.link(reverse);
            // The viewer's eye is mapped through the link to the matching point beyond the portal,
            // so the window follows where the viewer looks through it.
            Vec3 eye = remote.point(viewer.getEyePosition());
            BlockPos eyePos = BlockPos.containing(eye);
            // Arithmetic shift floors toward negative infinity, so block x -17 lands in chunk -2,
            // not -1.
            ChunkPos next = new ChunkPos(eyePos.getX() >> 4, eyePos.getZ() >> 4);
            // Same centre means only the expiry moves; leases and queues stay as they are.
            if (next.equals(center)) return;
            center = next;
            leases.forEach(ChunkRetention.Lease::close);
            leases.clear();
            List<ChunkPos> positions = new ArrayList<>();
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) positions.add(new ChunkPos(center.x() + x, center.z() + z));
            // Nearest-first order, so the centre chunk is queued first and the 9 rings follow
            // outward.
            positions.sort(Comparator.comparingDouble(p -> p.distanceSquared(center)));
            Set<ChunkPos> keep = new HashSet<>(positions);
            // Chunks that left the 49-chunk window are forgotten, so they are resent if the window
            // returns to them.
            loaded.retainAll(keep);
            pending.retainAll(keep);
            // Only newly queued chunks land at the end in distance order; chunks still pending
            // from the old window keep their earlier places.
            for (ChunkPos p : positions) if (!loaded.contains(p)) pending.add(p);
            // One lease covers the whole window; the previous window's lease was closed above.
            leases.add(ChunkRetention.request(pair.level, keep));
        }

        @Override public void close() {
            leases.forEach(ChunkRetention.Lease::close);
            leases.clear();
            loaded.clear();
            pending.clear();
            actorData.clear();
        }

        void actors() {
            List<FoldPackets.Actor> values = new ArrayList<>();
            Vec3 from = pair.portal.link(reverse).to().center();
            // Box reaching 48 blocks each way from the far-side plane centre, not a sphere.
            var entities = pair.level.getEntities((Entity) null, new AABB(from, from).inflate(48.0), e -> !e.isRemoved());
            for (Entity entity : entities) {
                // At most 256 actors per frame; entities with no plain add-entity packet are
                // skipped and do not count.
                if (values.size() == 256) break;
                // A ServerEntity with a no-op synchronizer, used only to build the spawn packet,
                // so nothing reaches real tracking players.
                var tracking = new ServerEntity(pair.level, entity, 3, true, new ServerEntity.Synchronizer() {
                    @Override public void sendToTrackingPlayers(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet) {}
                    @Override public void sendToTrackingPlayersAndSelf(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet) {}
                    @Override public void sendToTrackingPlayersFiltered(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet, java.util.function.Predicate<ServerPlayer> filter) {}
                });
                if (entity.getAddEntityPacket(tracking) instanceof ClientboundAddEntityPacket spawn) {
                    List<SynchedEntityData.DataValue<?>> all = new ArrayList<>();
                    for (var item : ((net.fenvilia.mixin.FoldEntityDataAccess) entity.getEntityData()).fenvilia$items()) all.add(item.value());
                    // The stored copy is the baseline for the next frame's comparison.
                    var previous = actorData.put(entity.getUUID(), List.copyOf(all));
                    var data = previous == null ? all : all.stream().filter(value -> previous.stream()
                            .noneMatch(old -> old.id() == value.id() && old.value().equals(value.value()))).toList(); // first frame sends every value, later frames only changes
                    java.util.Optional<ClientboundSetEquipmentPacket> equipment = java.util.Optional.empty();
                    if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
                        List<Pair<net.minecraft.world.entity.EquipmentSlot, ItemStack>> slots = new ArrayList<>();
                        for (var slot : net.minecraft.world.entity.EquipmentSlot.values())
                            slots.add(Pair.of(slot, living.getItemBySlot(slot).copy()));
                        equipment = java.util.Optional.of(new ClientboundSetEquipmentPacket(entity.getId(), slots));
                    }
                    values.add(new FoldPackets.Actor(spawn, new ClientboundSetEntityDataPacket(entity.getId(), data), equipment));
                }
            }
            Set<UUID> present = new HashSet<>();
            for (var a : values) present.add(a.spawn().getUUID());
            // Entities that left the box lose their baseline, so on return they get a full first
            // frame again.
            actorData.keySet().retainAll(present);
            // Sent even when empty, so the client learns that no actors remain.
            PacketDistributor.sendToPlayer(viewer, new FoldPackets.Actors(pair.portal.id(), reverse, List.copyOf(values)));
            actorPacketsSent++;
            actorRowsSent += values.size();
        }

        /** One chunk per call so the caller can rate limit. */
        boolean send() {
            if (pending.isEmpty()) return false;
            ChunkPos pos = pending.iterator().next();
            ServerLevel level = pair.level;
            // An unloaded head chunk stays first in the queue and is retried next call; chunks
            // behind it wait.
            if (!level.getChunkSource().hasChunk(pos.x(), pos.z())) return false;
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk == null) return false;
            // The current window centre travels with each chunk so the client can place it in the
            // view.
            PacketDistributor.sendToPlayer(viewer, new FoldPackets.Chunk(pair.portal.id(), reverse, center.x(), center.z(),
                    new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null)));
            // Marked loaded only after sending, so a later block change in it queues it again
            // through changed.
            pending.remove(pos);
            loaded.add(pos);
            return true;
        }
    }

    private static void message(LivingEntity user, net.minecraft.network.chat.Component text) {
        // Non-player users get no feedback.
        if (user instanceof ServerPlayer player) player.sendOverlayMessage(text);
    }

    public static boolean usable(LivingEntity user) {
        PowerInstance power = PowerUtil.getPowerHandler(user).getPowerInstance(SpaceTimeTeleportation.POWER);
        var node = power == null ? null : power.getAbilities().get("spatial_folding_dummy");
        // Requires the unlocked spatial_folding_dummy ability node, a live entity without the
        // genetic destabilizer effect, and a toggle attachment of 0.
        return user.isAlive() && !user.isRemoved() && !user.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                && ((Integer) PlayerAttachments.get(user, "fenvilia:space_time_manipulation/toggle")) == 0 && node != null && node.isUnlocked();
    }

    public static int mark(LivingEntity user, boolean b, Vec3 point, float yaw, float pitch) {
        // Non-finite input, points outside the world height or the world border are refused, with
        // 0 as the command result.
        if (!usable(user) || !Double.isFinite(point.lengthSqr()) || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || !user.level().isInWorldBounds(BlockPos.containing(point))
                || !user.level().getWorldBorder().isWithinBounds(BlockPos.containing(point))) return 0;
        Saved saved = user.getData(ENDPOINTS);
        String dimension = user.level().dimension().identifier().toString();
        // Endpoints marked in another dimension are discarded, so both slots start empty here.
        if (!saved.dimension.equals(dimension)) saved = new Saved(dimension, Optional.empty(), Optional.empty());
        // Pitch is clamped to -90..90 before the plane is aligned, as in open's canonical form.
        Optional<FoldGeometry.Plane> plane = Optional.of(new FoldGeometry.Plane(point, yaw, Math.clamp(pitch, -90F, 90F)).aligned());
        // b replaces only target B and keeps A, and the reverse for A.
        user.setData(ENDPOINTS, new Saved(dimension, b ? saved.a : plane, b ? plane : saved.b));
        message(user, net.minecraft.network.chat.Component.literal(b ? "Target B selected" : "Target A selected")
                .withStyle(net.minecraft.ChatFormatting.BLUE));
        return 1;
    }

    public static int open(LivingEntity user) {
        if (!usable(user)) return 0;
        // Only players are checked for stamina; a negative value blocks opening.
        if (user instanceof Player && ((Integer) PlayerAttachments.get(user, "fenvilia:stamina")) < 0) {
            message(user, net.minecraft.network.chat.Component.literal("Not enough stamina").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        Saved saved = user.getData(ENDPOINTS);
        // Both endpoints must exist and belong to the user's current dimension.
        if (!saved.dimension.equals(user.level().dimension().identifier().toString()) || saved.a.isEmpty() || saved.b.isEmpty()) {
            message(user, net.minecraft.network.chat.Component.literal("Set targets with /spaceTimeManipulation folding a and b")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            return 0;
        }
        // Canonicalise what is persisted and simulated.
        saved = new Saved(saved.dimension, saved.a.map(FoldGeometry.Plane::aligned), saved.b.map(FoldGeometry.Plane::aligned));
        user.setData(ENDPOINTS, saved);
        // The old pair is closed first so its tickets and views are released before the new one
        // takes its own.
        close(user.getUUID());
        // The pair starts not ready; the tick handler commits it once both ends are loaded.
        ACTIVE.put(user.getUUID(), new Active(user, saved));
        return 1;
    }

    /**
     * A null player sends the sound to every nearby listener, at volume 1 and pitch 2.
     */
    private static void sound(Active pair, String event) {
        // Spatial sound emitted at both portal centres.
        for (FoldGeometry.Plane plane : List.of(pair.portal.a(), pair.portal.b())) pair.level.playSound(null, plane.center().x, plane.center().y,
                plane.center().z, BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:" + event)), SoundSource.PLAYERS, 1F, 2F);
    }

    public static void close(UUID owner) {
        Active old = ACTIVE.remove(owner);
        if (old != null) {
            // The close sound plays only for a pair that had opened; a pair still loading closes
            // silently.
            if (old.ready) sound(old, "portal_close");
            old.close();
            // Clients receive the level's list without this pair, even when it never became ready.
            broadcast(old.level);
        }
    }

    /**
     * Closing an existing pair still returns 1, so the command reports success either way.
     */
    public static int toggle(LivingEntity user) {
        if (ACTIVE.containsKey(user.getUUID())) {
            close(user.getUUID());
            return 1;
        }
        return open(user);
    }

    public static boolean hasPair(LivingEntity user) {
        return ACTIVE.containsKey(user.getUUID());
    }

    public static Saved endpoints(LivingEntity user) {
        return user.getData(ENDPOINTS);
    }

    public static List<FoldPackets.Portal> portals(ServerLevel level) {
        // Empty when the level has no ready portals.
        return SNAPSHOTS.getOrDefault(level, List.of());
    }

    public static int simulationTicketCount(net.minecraft.server.MinecraftServer server) {
        // Counts distinct ticketed chunks on this server, not the references held on them.
        return (int) SIM_REFS.keySet().stream().filter(key -> key.level.getServer() == server).count();
    }

    private static void broadcast(ServerLevel level) {
        // Only ready pairs in this level, in the insertion order of ACTIVE.
        List<FoldPackets.Portal> list = ACTIVE.values().stream().filter(a -> a.ready && a.level == level).map(a -> a.portal).toList();
        if (list.isEmpty()) SNAPSHOTS.remove(level);
        else SNAPSHOTS.put(level, list);
        // Each player receives the full replacement list, including an empty one after the last
        // portal closes.
        FoldPackets.State packet = new FoldPackets.State(list);
        for (ServerPlayer user : level.players()) PacketDistributor.sendToPlayer(user, packet);
    }

    public static void watch(ServerPlayer user, FoldPackets.Watch packet) {
        var key = new ViewKey(user.getUUID(), packet.portal(), packet.reverse());
        // Only a ready pair in the requester's own level with the requested portal id is matched.
        Active pair = ACTIVE.values().stream().filter(a -> a.ready && a.portal.id().equals(packet.portal()) && a.level == user.level())
                .findFirst().orElse(null);
        // An inactive request, a missing pair or an eye more than 64 blocks from the near-side
        // plane centre (4096 squared) ends the view.
        if (!packet.active() || pair == null || pair.portal.link(packet.reverse()).from().center().distanceToSqr(user.getEyePosition()) > 64 * 64) {
            var old = VIEWS.remove(key);
            if (old != null) old.close();
            return;
        }
        var old = VIEWS.get(key);
        if (old == null) {
            if (VIEWS.keySet().stream().filter(k -> k.viewer.equals(user.getUUID())).count() >= 4) return; // bounded continuous views per viewer
            VIEWS.put(key, new View(user, pair, packet.reverse()));
        }
        else old.refresh();
    }

    public static void changed(ServerLevel level, BlockPos pos) {
        if (VIEWS.isEmpty()) return;
        var changed = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        // Only chunks already sent are queued again; unsent chunks are either pending already or
        // outside the window.
        for (var view : VIEWS.values())
            if (view.pair.level == level && view.loaded.contains(changed)) view.pending.add(changed);
    }

    public static void register(IEventBus bus) {
        DATA.register(bus);
        TICKETS.register(bus);
        FoldPackets.register(bus);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> {
            var root = Commands.literal("folding");
            // Builds two matching branches: a and b, each taking a position and optionally both
            // yaw and pitch.
            for (boolean b : new boolean[]{false, true}) {
                // Without yaw and pitch the player's own rotation is used; an explicit pitch is
                // limited to -90..90 by the argument type.
                root.then(Commands.literal(b ? "b" : "a")
                        .then(Commands.argument("position", Vec3Argument.vec3()).executes(c -> mark(c.getSource().getPlayerOrException(),
                                b, Vec3Argument.getVec3(c, "position"), c.getSource().getPlayerOrException().getYRot(),
                                c.getSource().getPlayerOrException().getXRot())).then(Commands.argument("yaw", FloatArgumentType.floatArg())
                                .then(Commands.argument("pitch", FloatArgumentType.floatArg(-90, 90)).executes(c -> mark(
                                        c.getSource().getPlayerOrException(), b, Vec3Argument.getVec3(c, "position"),
                                        FloatArgumentType.getFloat(c, "yaw"), FloatArgumentType.getFloat(c, "pitch")))))));
            }
            root.then(Commands.literal("open").executes(c -> open(c.getSource().getPlayerOrException())));
            // Always returns 1, even when the player had no pair.
            root.then(Commands.literal("close").executes(c -> {
                close(c.getSource().getPlayerOrException().getUUID());
                return 1;
            }));
            e.getDispatcher().register(Commands.literal("spaceTimeManipulation").then(root));
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> {
            // A copy is iterated because close removes entries from ACTIVE.
            for (Active a : List.copyOf(ACTIVE.values())) {
                // Skips pairs belonging to a different server instance.
                if (a.level.getServer() != e.getServer()) continue;
                // Closes when the owner can no longer use the power or left the level, when a
                // ready pair passed its expiry, or when a loading pair passed its 5-second
                // deadline.
                if (!usable(a.owner) || a.owner.level() != a.level || (a.ready &&
                        a.level.getGameTime() >= a.portal.expires()) || (!a.ready && System.nanoTime() > a.deadline)) {
                    close(a.owner.getUUID());
                    continue;
                }
                // Tickets are re-added every tick while the pair lives.
                for (ChunkPos pos : a.chunks) a.level.getChunkSource().addTicketWithRadius(SIM.get(), pos, 2);
                // Commits only when every chunk and its entities are loaded; until then the loop
                // retries each tick.
                if (!a.ready) {
                    if (!a.chunks.stream().allMatch(p -> a.level.getChunkSource().hasChunk(p.x(), p.z())
                            && a.level.areEntitiesLoaded(p.pack()))) continue; // commit once both ends are fully loaded
                    // Stamina is checked again at commit, since it may have dropped while loading.
                    if (a.owner instanceof Player && ((Integer) PlayerAttachments.get(a.owner, "fenvilia:stamina")) < 0) {
                        close(a.owner.getUUID());
                        continue;
                    }
                    if (a.owner instanceof Player) StaminaAccounting.spend(a.owner, 75, "fenvilia:space_time_manipulation/progression");
                    // Expiry restarts at commit, so an open pair always lasts 1200 game ticks from
                    // opening.
                    a.portal = new FoldPackets.Portal(a.portal.id(), a.portal.owner(), a.portal.dimension(), a.portal.a(), a.portal.b(),
                            a.level.getGameTime() + 1200L);
                    a.ready = true;
                    sound(a, "portal_open");
                    broadcast(a.level);
                }
            }
            // Chunk sends per viewer this tick, across all of that viewer's views: with 3 views,
            // only two can send, and a failed send uses none.
            Map<UUID, Integer> budget = new HashMap<>();
            for (var it = VIEWS.entrySet().iterator(); it.hasNext();) {
                var view = it.next().getValue();
                if (view.pair.level.getServer() != e.getServer()) continue;
                if (view.viewer.isRemoved() || view.viewer.level() != view.pair.level || view.until < view.pair.level.getGameTime()) {
                    view.close();
                    it.remove();
                } else {
                    int n = budget.getOrDefault(view.viewer.getUUID(), 0);
                    if (n < 2 && view.send()) budget.put(view.viewer.getUUID(), n + 1);
                    // Actor frames go out every 5 game ticks, and only once at least one chunk has
                    // reached the viewer.
                    if (!view.loaded.isEmpty() && view.pair.level.getGameTime() % 5 == 0) view.actors();
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // A player joining receives the ready portals of their level straight away.
            if (e.getEntity() instanceof ServerPlayer p) PacketDistributor.sendToPlayer(p, new FoldPackets.State(portals(p.level())));
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Leaving the dimension ends the player's own pair; the new level's list replaces
                // the old one on the client.
                close(p.getUUID());
                PacketDistributor.sendToPlayer(p, new FoldPackets.State(portals(p.level())));
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            close(e.getEntity().getUUID());
            // The logged-out player's views are ended too, releasing their chunk leases.
            VIEWS.entrySet().removeIf(v -> {
                if (!v.getKey().viewer.equals(e.getEntity().getUUID())) return false;
                v.getValue().close();
                return true;
            });
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            // Closing every pair of the stopping server releases all of its simulation tickets.
            for (Active a : List.copyOf(ACTIVE.values())) if (a.level.getServer() == e.getServer()) close(a.owner.getUUID());
        });
    }
}
