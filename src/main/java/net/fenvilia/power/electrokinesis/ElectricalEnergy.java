/*
 * Defines the electrokinesis power's entity attachments: a saved RF budget with its capacity tier
 * and transfer level, plus many transient synced flags and effect records. Helpers read, spend and
 * set RF. Server-side RF changes go through one cached Reserve per entity, a transactional journal
 * that stages the amount and writes it back to the RF attachment only on root commit. register
 * installs the attachment registry and the event listeners that tear state down on level leave,
 * death, respawn, logout and server shutdown; most of them reach stop, which hands cleanup to the
 * other feature classes.
 */
package net.fenvilia.power.electrokinesis;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.power.PowerUtil;

/** Electrokinesis RF storage and its synced state attachments. */
public final class ElectricalEnergy {

    /**
     * Power id checked by owns through PowerUtil.hasPower.
     */
    public static final Identifier POWER = Identifier.parse("fenvilia:special_power/electrokinesis");
    public static final int COLOR = 0x19E0FF;
    /**
     * Indexed by transfer level minus one; transferRate clamps the level first, so level 3 reads
     * index 2 and gives 350_000.
     */
    private static final int[] TRANSFER_RATES = {
            100_000, 225_000, 350_000, 475_000, 600_000
    };

    /**
     * Every attachment below is registered through this register, so register(bus) must run before
     * any of the suppliers is resolved.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /** Server authority budget; attachment sync is only a client mirror. */
    public static final Supplier<AttachmentType<Long>> RF =
            TYPES.register("electrokinesis/rf", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.validate(value ->
                            value >= 0L
                                    ? DataResult.success(value)
                                    : DataResult.error(() -> "Negative RF")).fieldOf("rf"))
                    .sync((holder, value) -> holder == value, ByteBufCodecs.VAR_LONG)
                    .copyOnDeath().build());

    /** Transfer level, 1..5. */
    public static final Supplier<AttachmentType<Integer>> INTENSITY =
            TYPES.register("electrokinesis/transfer_level",
                    () -> AttachmentType.builder(() -> 1)
                            .serialize(Codec.intRange(1, 5).fieldOf("level"))
                            .sync((holder, value) -> holder == value, ByteBufCodecs.VAR_INT)
                            .copyOnDeath().build());

    /**
     * Same 1..5 range, default of 1, owner-only sync, saving and copy on death as INTENSITY;
     * nothing in this class reads it.
     */
    public static final Supplier<AttachmentType<Integer>> OUTPUT =
            TYPES.register("electrokinesis/output",
                    () -> AttachmentType.builder(() -> 1)
                            .serialize(Codec.intRange(1, 5).fieldOf("level"))
                            .sync((holder, value) -> holder == value, ByteBufCodecs.VAR_INT)
                            .copyOnDeath().build());


    /** Capacity tier, 0..3; changes only the capacity, never the transfer rate. */
    public static final Supplier<AttachmentType<Integer>> CAPACITY_TIER =
            TYPES.register("electrokinesis/capacity_tier",
                    () -> AttachmentType.builder(() -> 0)
                            .serialize(Codec.intRange(0, 3).fieldOf("tier"))
                            .sync((holder, value) -> holder == value, ByteBufCodecs.VAR_INT)
                            .copyOnDeath().build());

    /**
     * A movement segment between two points over the game-time window start..end; EMPTY, with zero
     * times, is the attachment default.
     */
    public record Transit(Vec3 from, Vec3 to, long start, long end) {
        public static final Transit EMPTY = new Transit(Vec3.ZERO, Vec3.ZERO, 0L, 0L);
        public static final Codec<Transit> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.fieldOf("from").forGetter(Transit::from),
                Vec3.CODEC.fieldOf("to").forGetter(Transit::to),
                Codec.LONG.fieldOf("start").forGetter(Transit::start),
                Codec.LONG.fieldOf("end").forGetter(Transit::end)).apply(i, Transit::new));
    }

    /**
     * This and the other builders with only sync(codec) have no serializer and no copyOnDeath, so
     * their values are never saved and return to the default after a reload.
     */
    public static final Supplier<AttachmentType<Boolean>> INFRASTRUCTURE =
            TYPES.register("electrokinesis/infrastructure",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Transit>> TRAVEL =
            TYPES.register("electrokinesis/travel",
                    () -> AttachmentType.builder(() -> Transit.EMPTY)
                            .sync(ByteBufCodecs.fromCodec(Transit.CODEC)).build());

    public static final Supplier<AttachmentType<Boolean>> PURE_ACTIVE =
            TYPES.register("electrokinesis/pure_active",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());

    public static final Supplier<AttachmentType<Boolean>> PURE_COMPACT =
            TYPES.register("electrokinesis/pure_compact",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());

    /**
     * Synced game-time style long with no persistence, defaulting to 0.
     */
    public static final Supplier<AttachmentType<Long>> PURE_REACTION =
            TYPES.register("electrokinesis/pure_reaction",
                    () -> AttachmentType.builder(() -> 0L)
                            .sync(ByteBufCodecs.VAR_LONG).build());

    /**
     * Saved unlock flag; while true, capacity returns 500_000_000 whatever the CAPACITY_TIER.
     */
    public static final Supplier<AttachmentType<Boolean>> PURE_UPGRADE =
            TYPES.register("electrokinesis/pure_energy",
                    () -> AttachmentType.builder(() -> false)
                            .serialize(Codec.BOOL.fieldOf("unlocked"))
                            .sync((holder, value) -> holder == value, ByteBufCodecs.BOOL)
                            .copyOnDeath().build());

    /**
     * Transient aim and fire flags that go to all clients tracking the entity, not only the owner.
     */
    public static final Supplier<AttachmentType<Boolean>> BOLT_LEFT =
            TYPES.register("electrokinesis/bolt_aim_left",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Boolean>> BOLT_RIGHT =
            TYPES.register("electrokinesis/bolt_aim_right",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Boolean>> STREAM_LEFT =
            TYPES.register("electrokinesis/stream_aim_left",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Boolean>> STREAM_RIGHT =
            TYPES.register("electrokinesis/stream_aim_right",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Boolean>> STREAM_FIRE_LEFT =
            TYPES.register("electrokinesis/stream_fire_left",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Boolean>> STREAM_FIRE_RIGHT =
            TYPES.register("electrokinesis/stream_fire_right",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());

    public static final Supplier<AttachmentType<Integer>> STREAM_TARGET =
            TYPES.register("electrokinesis/stream_target",
                    () -> AttachmentType.builder(() -> -1)
                            .sync(ByteBufCodecs.VAR_INT).build());

    /**
     * Saved RGB colour that the codec limits to 0..0xFFFFFF; it has no copyOnDeath, so a player
     * respawning after death gets the default colour back.
     */
    public static final Supplier<AttachmentType<Integer>> SHOCK_COLOR =
            TYPES.register("electrokinesis/shock_color",
                    () -> AttachmentType.builder(() -> 0x29BBFF)
                            .serialize(Codec.intRange(0, 0xFFFFFF).fieldOf("color"))
                            .sync(ByteBufCodecs.INT).build());

    /**
     * Arc between two points, shown until the game time in until.
     */
    public record ChainArc(Vec3 from, Vec3 to, long until) {
        public static final Codec<ChainArc> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.fieldOf("from").forGetter(ChainArc::from),
                Vec3.CODEC.fieldOf("to").forGetter(ChainArc::to),
                Codec.LONG.fieldOf("until").forGetter(ChainArc::until))
                .apply(i, ChainArc::new));
    }

    /**
     * validate runs when the codec encodes as well as decodes, so writers must keep this list at
     * 32 or fewer; accepted lists are rewrapped with List.copyOf.
     */
    public static final Supplier<AttachmentType<List<ChainArc>>> CHAIN_FX =
            TYPES.register("electrokinesis/chain_arcs",
                    () -> AttachmentType.builder(List::<ChainArc>of)
                            .sync(ByteBufCodecs.fromCodec(ChainArc.CODEC.listOf()
                                    .validate(value -> value.size() <= 32
                                            ? DataResult.success(List.copyOf(value))
                                            : DataResult.error(() -> "Too many chain arcs"))))
                            .build());

    public static final Supplier<AttachmentType<Boolean>> DISCHARGE_ACTIVE =
            TYPES.register("electrokinesis/discharge_active",
                    () -> AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build());

    /** Entity IDs of discharge targets, capped at 64 by the codec. */
    public record DischargeFx(List<Integer> targets, long until) {
        /**
         * Default with no targets and a zero expiry.
         */
        public static final DischargeFx EMPTY = new DischargeFx(List.of(), 0L);
        /**
         * List.copyOf makes an immutable copy, so later changes to the caller's list do not reach
         * the record; null elements throw here.
         */
        public DischargeFx { targets = List.copyOf(targets); }

        /**
         * The 64-entry cap applies to both encoding and decoding, so a record with more targets
         * cannot be synced.
         */
        public static final Codec<DischargeFx> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.listOf().validate(value -> value.size() <= 64
                                ? DataResult.success(value)
                                : DataResult.error(() -> "Too many electrical arcs"))
                        .fieldOf("targets").forGetter(DischargeFx::targets),
                Codec.LONG.fieldOf("until").forGetter(DischargeFx::until))
                .apply(i, DischargeFx::new));
    }

    public static final Supplier<AttachmentType<DischargeFx>> DISCHARGE_FX =
            TYPES.register("electrokinesis/discharge_targets",
                    () -> AttachmentType.builder(() -> DischargeFx.EMPTY)
                            .sync(ByteBufCodecs.fromCodec(DischargeFx.CODEC)).build());

    public static final Supplier<AttachmentType<Boolean>> ACTIVE =
            TYPES.register("electrokinesis/transfer_active",
                    () -> AttachmentType.builder(
                            () -> false).sync(ByteBufCodecs.BOOL).build());

    public static final Supplier<AttachmentType<Boolean>> BODY_TRANSFER =
            TYPES.register("electrokinesis/body_transfer",
                    () -> AttachmentType.builder(
                            () -> false).sync(ByteBufCodecs.BOOL).build());

    /**
     * The sync predicate compares the holder with the receiving player by identity, so this value,
     * like RF and the levels, goes only to the player who holds it.
     */
    public static final Supplier<AttachmentType<Boolean>> BLOCK_HANDS =
            TYPES.register("electrokinesis/block_hands",
                    () -> AttachmentType.builder(() -> false)
                            .sync((holder, value) -> holder == value, ByteBufCodecs.BOOL).build());

    /**
     * The codec limits mode to -1..1. stop treats mode 0 as idle for ARC, and impact records mode
     * 1.
     */
    public record Flow(Vec3 target, int mode, long until) {
        public static final Flow EMPTY = new Flow(Vec3.ZERO, 0, 0L);
        public static final Codec<Flow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.fieldOf("target").forGetter(Flow::target),
                Codec.intRange(-1, 1).fieldOf("mode").forGetter(Flow::mode),
                Codec.LONG.fieldOf("until").forGetter(Flow::until))
                .apply(i, Flow::new));
    }

    public static final Supplier<AttachmentType<Flow>> FLOW =
            TYPES.register("electrokinesis/flow",
                    () -> AttachmentType.builder(() -> Flow.EMPTY)
                            .sync(ByteBufCodecs.fromCodec(Flow.CODEC)).build());

    /**
     * Same encode-and-decode cap as CHAIN_FX, here 16 entries.
     */
    public static final Supplier<AttachmentType<List<Flow>>> AREA_FX =
            TYPES.register("electrokinesis/area_transfer",
                    () -> AttachmentType.builder(List::<Flow>of)
                            .sync(ByteBufCodecs.fromCodec(Flow.CODEC.listOf()
                                    .validate(value -> value.size() <= 16
                                            ? DataResult.success(List.copyOf(value))
                                            : DataResult.error(() -> "Too many area transfer arcs"))))
                            .build());

    public static final Supplier<AttachmentType<Flow>> ARC =
            TYPES.register("electrokinesis/arc",
                    () -> AttachmentType.builder(() -> Flow.EMPTY)
                            .sync(ByteBufCodecs.fromCodec(Flow.CODEC)).build());

    /**
     * Transient flag that stop clears.
     */
    public static final Supplier<AttachmentType<Boolean>> OVERCHARGED =
            TYPES.register("electrokinesis/overcharged",
                    () -> AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build());

    /** Recent bolt impacts, at most 8. */
    public static final Supplier<AttachmentType<List<Flow>>> IMPACT_FX =
            TYPES.register("electrokinesis/bolt_impacts",
                    () -> AttachmentType.builder(List::<Flow>of)
                            .sync(ByteBufCodecs.fromCodec(Flow.CODEC.listOf()
                                    .validate(value -> value.size() <= 8
                                            ? DataResult.success(List.copyOf(value))
                                            : DataResult.error(() -> "Too many bolt impacts"))))
                            .build());

    /** Records a bolt impact lasting 10 ticks, dropping expired and oldest entries beyond 8. */
    public static void impact(LivingEntity owner, Vec3 point) {
        // Only the server writes the list; clients receive it through sync.
        if (owner.level().isClientSide()) return;
        long now = owner.level().getGameTime();
        // Expired entries are dropped first: a flow stays while its until is strictly after the
        // current game time.
        ArrayList<Flow> events =
                new ArrayList<>(owner.getData(IMPACT_FX).stream()
                        .filter(flow -> flow.until() > now).toList());
        // An impact recorded at time 1000 lasts until 1010 and is filtered out from tick 1010
        // onward; the loop below then trims the oldest entries down to 8, which keeps the list
        // inside the codec cap.
        events.add(new Flow(point, 1, now + 10L));
        while (events.size() > 8) events.removeFirst();
        // Stores a fresh immutable list rather than the working ArrayList.
        owner.setData(IMPACT_FX, List.copyOf(events));
    }

    /**
     * Weak keys let an entity that is gone elsewhere be collected; stop, respawn and server
     * shutdown also remove entries explicitly.
     */
    private static final Map<LivingEntity, Reserve> RESERVES = new WeakHashMap<>();

    public static long stored(LivingEntity e) { return e.getData(RF); }
    /**
     * Pure upgrade overrides the tier; tier 2 gives 275_000_000, and tier 0 or any value outside
     * 1..3 falls to 120_000_000.
     */
    public static long capacity(LivingEntity e) {
        if (e.getData(PURE_UPGRADE)) return 500_000_000L;
        return switch (e.getData(CAPACITY_TIER)) {
            case 1 -> 200_000_000L;
            case 2 -> 275_000_000L;
            case 3 -> 350_000_000L;
            default -> 120_000_000L;
        };
    }
    public static int rate(LivingEntity e) { return transferRate(e.getData(INTENSITY)); }

    /** Level is clamped to 1..5. */
    public static int transferRate(int level) {
        // Out-of-range levels are clamped before indexing: 7 becomes 5 (600_000) and 0 becomes 1
        // (100_000).
        return TRANSFER_RATES[Math.clamp(level, 1, 5) - 1];
    }
    public static boolean owns(LivingEntity e) {
        return PowerUtil.hasPower(e, POWER);
    }

    /** Server-side transactional view of the entity's RF. */
    public static Reserve handler(LivingEntity e) {
        // RF journals exist only on the server; a client call throws instead of building a
        // Reserve.
        if (e.level().isClientSide()) {
            throw new IllegalArgumentException("Server RF only");
        }
        // Reuses one Reserve per entity so nested transactions share one journal; a new Reserve
        // starts from the current RF attachment.
        return RESERVES.computeIfAbsent(e, Reserve::new);
    }

    /** Mobs can always pay combat costs. */
    public static boolean canPayCombat(LivingEntity e, int amount) {
        // Mobs short-circuit to true; any other living entity needs at least amount stored.
        return e instanceof Mob || stored(e) >= amount;
    }
    public static boolean spendCombat(LivingEntity e, int amount) {
        // Mobs are charged nothing and no RF is taken from them.
        return e instanceof Mob || spend(e, amount);
    }

    /** Extracts exactly the amount, or nothing. */
    public static boolean spend(LivingEntity e, int amount) {
        // A root transaction that is not committed rolls back on close: with 300 stored and 500
        // asked, extract moves 300, the check fails, and the staged value reverts to 300. A
        // negative amount throws from extract.
        try (var tx = Transaction.openRoot()) {
            if (handler(e).extract(amount, tx) != amount) return false;
            tx.commit();
            return true;
        }
    }

    public static void set(LivingEntity e, long amount) {
        // Rejects client calls and negative amounts before touching the Reserve.
        if (e.level().isClientSide() || amount < 0L) {
            throw new IllegalArgumentException("Invalid RF write");
        }
        Reserve handler = handler(e);
        // A direct write during an open transaction would be overwritten when the root commits the
        // staged value, so it is refused.
        if (handler.isInTransaction()) {
            throw new IllegalStateException("RF transaction still open");
        }
        // The Reserve rereads the attachment on its next access outside a transaction, so it sees
        // this value.
        e.setData(RF, amount);
    }

    public static void stop(LivingEntity e) {
        // Cleanup is server-only; client calls do nothing.
        if (e.level().isClientSide()) return;
        // Ends electrical flight first, then has each feature drop its per-entity state.
        if (ElectricalFlightType.active(e)) {
            EntityFlightHandler.get(e).forceStopFlight();
        }
        EnergyTransfer.forget(e);
        ElectricalBolts.forget(e);
        ElectricalStreams.forget(e);
        ElectricalDischarge.forget(e);
        ElectricalChains.forget(e);
        PureEnergy.stop(e);
        // Each visual is reset only when it differs from its default, which avoids writing
        // attachments that are already idle.
        if (!e.getData(IMPACT_FX).isEmpty()) e.setData(IMPACT_FX, List.of());
        if (e.getData(ARC).mode() != 0) e.setData(ARC, Flow.EMPTY);
        if (e.getData(OVERCHARGED)) e.setData(OVERCHARGED, false);
        // Dropping the cached Reserve makes the next handler call rebuild it from the RF
        // attachment.
        RESERVES.remove(e);
    }

    public static void register(IEventBus bus) {
        // Attachment types are registered on the mod bus; the listeners that follow go on the
        // NeoForge game bus.
        TYPES.register(bus);
        ElectricalInfrastructure.register(bus);
        ElectricalSightPackets.register(bus);
        NeoForge.EVENT_BUS.addListener(
                (EntityLeaveLevelEvent event) -> {
                    // Only server-side living entities that carry RF, PURE_ACTIVE or CAPACITY_TIER
                    // data are torn down when they leave a level.
                    if (event.getEntity() instanceof LivingEntity living
                            && !event.getLevel().isClientSide()
                            && (living.hasData(ElectricalEnergy.RF)
                            || living.hasData(ElectricalEnergy.PURE_ACTIVE)
                            || living.hasData(ElectricalEnergy.CAPACITY_TIER))) {
                        ElectricalEnergy.stop(living);
                    }
                });
        ElectricalFlightType.register(bus);
        ElectricalRedstone.register();
        PureEnergy.register();
        IEventBus e = NeoForge.EVENT_BUS;
        e.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            // A death respawn zeroes RF and releases BLOCK_HANDS even though copyOnDeath carried
            // RF over; returning from the End keeps both. The cached Reserve is dropped so the
            // next read starts from 0.
            if (!event.isEndConquered() && !event.getEntity().level().isClientSide()) {
                event.getEntity().setData(RF, 0L);
                event.getEntity().setData(BLOCK_HANDS, false);
                RESERVES.remove(event.getEntity());
            }
        });
        // Runs for every living death; stop itself ignores the client side.
        e.addListener((LivingDeathEvent event) -> stop(event.getEntity()));
        // LOWEST priority makes this cleanup run after other logout listeners at higher
        // priorities.
        e.addListener(EventPriority.LOWEST, (PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (!event.getEntity().level().isClientSide()
                    && (event.getEntity().hasData(RF)
                    || event.getEntity().hasData(CAPACITY_TIER))) {
                stop(event.getEntity());
            }
        });
        // Traversal is released while the server is still stopping; once it has stopped, every
        // static cache is cleared so nothing carries into a later server in the same process.
        e.addListener((ServerStoppingEvent event) ->
                ElectricalTraversal.releaseAll());
        e.addListener((ServerStoppedEvent event) -> {
            RESERVES.clear();
            EnergyTransfer.clear();
            ElectricalBolts.clear();
            ElectricalStreams.clear();
            ElectricalDischarge.clear();
            ElectricalChains.clear();
            PureEnergy.clear();
            ElectricalTraversal.clear();
        });
    }

    /** Transactional EnergyHandler over the RF attachment. */
    public static final class Reserve extends
            SnapshotJournal<Long> implements EnergyHandler {
        /**
         * The journal holds its entity weakly; a strong reference from this map value would keep
         * the WeakHashMap key alive forever.
         */
        private final WeakReference<LivingEntity> owner;
        /**
         * Staged RF amount; it is authoritative only while a transaction is open.
         */
        private long value;

        Reserve(LivingEntity owner) {
            this.owner = new WeakReference<>(owner);
            value = ElectricalEnergy.stored(owner);
        }

        private LivingEntity owner() {
            LivingEntity living = owner.get();
            if (living == null) throw new IllegalStateException("RF owner removed");
            return living;
        }

        /**
         * Outside a transaction the attachment is reread, so writes made through set or setData
         * are picked up; inside one, the staged value is kept.
         */
        private long current() {
            if (!isInTransaction()) value = ElectricalEnergy.stored(owner());
            return value;
        }

        @Override protected Long createSnapshot() { return value; }
        @Override protected void revertToSnapshot(Long old) { value = old; }

        /**
         * Writes back only when the staged value differs, which avoids an extra attachment update
         * and sync.
         */
        @Override
        protected void onRootCommit(Long old) {
            LivingEntity living = owner();
            if (value != ElectricalEnergy.stored(living)) living.setData(ElectricalEnergy.RF, value);
        }

        @Override public long getAmountAsLong() { return current(); }
        /**
         * Capacity follows the tier and pure upgrade at the moment of the call.
         */
        @Override public long getCapacityAsLong() { return ElectricalEnergy.capacity(owner()); }

        @Override
        public int insert(int amount, TransactionContext tx) {
            if (amount < 0) throw new IllegalArgumentException("Negative RF");
            long held = current();
            // The move is limited only so that held plus moved cannot pass Long.MAX_VALUE: with
            // held at MAX minus 5 and amount 10, moved is 5.
            int moved = (int) Math.min(amount, Long.MAX_VALUE - held);
            if (moved > 0) {
                // Snapshots are taken before the change so an abort can restore the old value; a
                // zero move leaves the journal untouched.
                updateSnapshots(tx);
                value = held + moved;
            }
            return moved;
        }

        @Override
        public int extract(int amount, TransactionContext tx) {
            if (amount < 0) throw new IllegalArgumentException("Negative RF");
            long held = current();
            // Extraction is limited to what is held: 500 asked against 300 held moves 300 and
            // leaves 0.
            int moved = (int) Math.min(amount, held);
            if (moved > 0) {
                updateSnapshots(tx);
                value = held - moved;
            }
            return moved;
        }
    }

    /**
     * Holder of static state and helpers only; it cannot be instantiated.
     */
    private ElectricalEnergy() {}
}
