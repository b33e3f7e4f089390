/*
 * Keeps one session per field owner, keyed by UUID, and holds the set of time modes each owner has
 * switched on. Server ticks charge stamina for those modes, drop modes that can no longer run, and
 * drive equipment repair and growth. Entity pre and post tick hooks freeze stopped entities and
 * restore them afterwards. Query methods turn the live sessions into time rates for entities,
 * blocks and fuses, and other code reads these rates. The server decides the frozen state and the
 * rate, and synced attachments carry both to clients, which read them back through the same query
 * methods.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AttributeValues;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Time fields: a list of active sessions (owner, level, mode set, radius) consulted for entity rates,
 * frozen state, block work, growth and biological time.
 */
public final class TemporalFields {
    /** Biological rate of a Forward field; Rewind uses its negative. */
    public static final int BIOLOGICAL_RATE = 300;
    /**
     * Key prefix for the power's values read through PlayerAttachments: radius, toggle and
     * progression.
     */
    private static final String PREFIX = "fenvilia:space_time_manipulation/";
    public static int radius(LivingEntity user) {
        // The stored value is cast to Integer and clamped to 5..40, so a stored 60 gives 40 and a
        // stored 2 gives 5.
        return Math.clamp((Integer) PlayerAttachments.get(user, PREFIX + "time_radius"), 5, 40);
    }

    /**
     * Each constant's ordinal is its bit in the synced active mask, so reordering the constants
     * changes what clients decode.
     */
    public enum Mode {
        FORWARD("time_forward", 10),
        SLOW("time_slow", 10),
        STOP("time_stop", 24),
        REWIND("time_rewind", 10);

        /**
         * Prefix of the ability key that usable() looks up with a "_dummy" suffix.
         */
        public final String node;
        /**
         * Stamina cost passed to StaminaAccounting.sustain each time the mode is started or kept
         * running.
         */
        final int cost;

        Mode(String node, int cost) {
            this.node = node;
            this.cost = cost;
        }
    }

    /**
     * Attachment registry; register(bus) must hand it to the event bus before any of these
     * attachment types are used.
     */
    private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister
            .create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Client-side copy of the stopped state; before() writes it on the server only when the value
     * changes.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> STOPPED = DATA.register("time_stopped",
            () -> AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build());

    /** The in-field time rate of an entity, synced to clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> RATE = DATA.register("temporal_rate",
            () -> AttachmentType.builder(() -> 1f).sync(ByteBufCodecs.FLOAT).build());

    /** The owner's active mode bits, synced only to the owner. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ACTIVE_MASK = DATA
            .register("active_time_fields", () -> AttachmentType.builder(() -> 0)
                    .sync((holder, viewer) -> holder == viewer, ByteBufCodecs.VAR_INT)
                    .build());

    public static int activeMask(LivingEntity owner) {
        // Owners that have never been given the attachment read as 0, meaning no active modes.
        return owner.hasData(ACTIVE_MASK) ? owner.getData(ACTIVE_MASK) : 0;
    }

    public static String title(Mode mode) {
        return switch (mode) {
            case FORWARD -> "Time Forward";
            case SLOW -> "Time Slow";
            case STOP -> "Time Stop";
            case REWIND -> "Rewind";
        };
    }

    /** REWIND while sneaking is the equipment-repair variant. */
    public static String title(Mode mode, LivingEntity owner) {
        return mode == Mode.REWIND && owner.isShiftKeyDown() ? "Rewind: Equipment Repair" : title(mode);
    }

    /** Whether this session's field may affect terrain. */
    private static boolean terrainAllowed(Session s) {
        // Casts the session's level to ServerLevel, so this is only valid for server-side
        // sessions.
        return BlockDestruction.mobTerrainAllowed((ServerLevel) s.level, s.owner);
    }

    /** Rewind without sneaking; sneaking switches Rewind to equipment repair. */
    private static boolean rewinds(Session s) {
        return s.modes.contains(Mode.REWIND) && !s.owner.isShiftKeyDown();
    }

    /** Mirrors the session's mode set into the owner's synced mask. */
    private static void publish(Session session) {
        // Sums one bit per active mode; FORWARD (bit 0) plus STOP (bit 2) gives 1 + 4 = 5.
        int mask = Arrays.stream(Mode.values())
                .filter(session.modes::contains)
                .mapToInt(mode -> 1 << mode.ordinal())
                .sum();
        // Writes only when the mask differs, so an unchanged mask does not trigger another sync.
        if (activeMask(session.owner) != mask) session.owner.setData(ACTIVE_MASK, mask);
    }

    /** Publishes the mask and shows the toggle message to a player owner. */
    private static void feedback(Session session, Mode mode, boolean enabled) {
        publish(session);
        if (session.owner instanceof ServerPlayer player) {
            // The message receives the mode title, which reflects sneaking for Rewind, and the
            // owner's current clamped radius.
            player.sendOverlayMessage(Component.translatable(
                    enabled ? "message.fenvilia.time_enabled"
                            : "message.fenvilia.time_disabled",
                    title(mode, session.owner), radius(session.owner))
                    .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
    }

    /**
     * Insertion-ordered, so every query that takes the "first" covering session follows the order
     * in which owners first activated. Putting an existing key again does not move that key.
     */
    private static final Map<UUID, Session> ACTIVE = new LinkedHashMap<>();
    /**
     * Server-side frozen snapshots. Weak keys let unloaded entities drop out without an explicit
     * release.
     */
    private static final Map<Entity, Frozen> SERVER_FROZEN = new WeakHashMap<>();
    /**
     * Client-side snapshots, kept apart from the server map and chosen by frozen(e).
     */
    private static final Map<Entity, Frozen> CLIENT_FROZEN = new WeakHashMap<>();
    /**
     * Age of each ageable mob taken in before() on a frozen tick; after() restores it so aging
     * during that tick is undone.
     */
    private static final Map<LivingEntity, Integer> AGES = new WeakHashMap<>();
    /**
     * Wither exposure per entity. Entries are removed and their lease closed once the entity is no
     * longer in forward().
     */
    private static final Map<LivingEntity, Exposure> EXPOSURE = new WeakHashMap<>();
    /**
     * Blindness and darkness leases on stopped living entities, closed in release().
     */
    private static final Map<LivingEntity, List<Lease>> STOP_EFFECTS = new WeakHashMap<>();
    /**
     * True only while a Lease adds or updates its own effect, so the effect-added listener can
     * ignore this class's own effects.
     */
    private static final ThreadLocal<Boolean> OWN_EFFECT = ThreadLocal.withInitial(() -> false);

    /**
     * Motion state captured on the first frozen tick and written back each frozen tick and on
     * release.
     */
    private record Frozen(Vec3 velocity, float yaw, float pitch, double fallDistance, boolean onGround) {
    }


    /** Wither exposure of a living entity inside another owner's sneaking Forward field. */
    private static final class Exposure {
        /**
         * Consecutive post ticks the entity has spent in forward(); wither begins at 60.
         */
        int ticks;
        final Lease wither = new Lease(MobEffects.WITHER);
    }

    /**
     * An effect this class applies and refreshes only while its own instance is the current one;
     * once the effect is set from elsewhere the lease is given up.
     */
    private static final class Lease {
        final Holder<MobEffect> type;
        /**
         * The exact instance this lease added. Identity comparison against it tells whether the
         * target's current effect is still this lease's own.
         */
        MobEffectInstance instance;
        /**
         * Set by the effect-added listener when another source applies the same effect type; after
         * that the lease never touches the effect again.
         */
        boolean external;
        Lease(Holder<MobEffect> type) {
            this.type = type;
        }

        /**
         * With no current effect, adds a hidden effect for the given duration. If the current
         * effect is this lease's own, it refreshes it either when the duration is 3 or when fewer
         * than 40 ticks remain. With duration 80, a refresh happens at 39 remaining, and update
         * receives an instance of 39 + 40 = 79 ticks.
         */
        void apply(LivingEntity target, int duration) {
            MobEffectInstance current = target.getEffect(type);
            // Also returns when another instance of this type is present that this lease did not
            // create.
            if (external || current != null && current != instance) {
                return;
            }
            OWN_EFFECT.set(true);
            try {
                if (current == null) {
                    target.addEffect(new MobEffectInstance(type, duration, 0, false, false));
                    // Reads back the instance the target now holds so later calls can compare by
                    // identity.
                    instance = target.getEffect(type);
                } else if (duration == 3 || current.getDuration() < 40) {
                    current.update(new MobEffectInstance(type,
                            duration == 3 ? 3 : current.getDuration() + 40, 0, false, false));
                }
            } finally {
                // Clearing the flag in finally keeps it from staying true if adding the effect
                // throws.
                OWN_EFFECT.set(false);
            }
        }

        void close(LivingEntity target) {
            // Removes the effect only if it is still this lease's own instance and nothing
            // external took it over.
            if (!external && instance != null && target.getEffect(type) == instance) target.removeEffect(type);
        }
    }

    private TemporalFields() {
    }

    public static boolean hasFields() {
        return !ACTIVE.isEmpty();
    }

    /** Whether the entity carries a synced rate other than 1. */
    public static boolean hasSyncedRate(Entity entity) {
        return entity.hasData(RATE) && entity.getData(RATE) != 1f;
    }

    private static boolean usable(LivingEntity owner, Mode mode) {
        // All conditions are required: the owner is alive and not removed, has no genetic
        // destabilizer, has a toggle value of 0, and has an unlocked "<node>_dummy" ability in the
        // space-time power.
        return owner.isAlive()
                && !owner.isRemoved()
                && !owner.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                && (Integer) PlayerAttachments.get(owner, PREFIX + "toggle") == 0
                && PowerUtil.getPowerHandler(owner).getPowerInstance(SpaceTimeTeleportation.POWER)
                        instanceof PowerInstance power
                                && power.getAbilities().get(mode.node + "_dummy")
                                        instanceof AbilityInstance<?> node
                                && node.isUnlocked();
    }

    public static boolean active(LivingEntity owner, Mode mode) {
        Session s = ACTIVE.get(owner.getUUID());
        return s != null && s.modes.contains(mode);
    }

    /**
     * Disabling always returns true, even with no session. Enabling returns false when the mode is
     * unusable or stamina cannot sustain it. Re-enabling a mode that is already on only renews the
     * sustain and radius, with no sound or message.
     */
    public static boolean set(LivingEntity owner, Mode mode, boolean enabled) {
        var session = ACTIVE.get(owner.getUUID());
        if (!enabled) {
            if (session != null) remove(session, mode);
            return true;
        }
        if (!usable(owner, mode)) return false;
        // A new session goes into ACTIVE only after the sustain succeeds, so a failed start leaves
        // nothing behind.
        if (session == null) session = new Session(owner);
        // The bill object for each mode is the identity key for that mode's sustain; endSustain in
        // remove() receives the same object.
        if (!StaminaAccounting.sustain(owner, session.bills.get(mode), mode.cost, 20,
                PREFIX + "progression")) return false;
        boolean added = session.modes.add(mode);
        session.radius = radius(owner);
        ACTIVE.put(owner.getUUID(), session);
        if (added) {
            sound(owner, mode, true);
            feedback(session, mode, true);
        }
        return true;
    }

    private static void sound(LivingEntity owner, Mode mode, boolean start) {
        // Only Slow and Stop have end sounds; the early return below skips stopping Forward or
        // Rewind.
        String id = mode == Mode.REWIND ? "time_rewind"
                : mode == Mode.FORWARD ? "time_forward"
                        : mode == Mode.STOP ? start ? "time_stop" : "time_stop_end"
                                : start ? "time_slow_start" : "time_slow_end";
        if (!start && mode != Mode.SLOW && mode != Mode.STOP) return;
        // Stop plays at pitch 2, every other mode at pitch 1.
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:" + id)),
                SoundSource.PLAYERS, 1f, mode == Mode.STOP ? 2f : 1f);
    }

    private static void remove(Session s, Mode mode) {
        // Ending the sustain, the sound and the message happen only if the mode was actually
        // present.
        if (s.modes.remove(mode)) {
            StaminaAccounting.endSustain(s.bills.get(mode));
            sound(s.owner, mode, false);
            feedback(s, mode, false);
        }
        // A session with no modes left is dropped from ACTIVE, even when the removed mode was not
        // present.
        if (s.modes.isEmpty()) ACTIVE.remove(s.owner.getUUID());
    }

    private static boolean covers(Session s, Entity e) {
        // Requires the same level object and uses the owner's current position with squared
        // distances; radius 10 allows up to 100.
        return s.level == e.level() && s.owner.distanceToSqr(e) <= s.radius * s.radius;
    }

    private static boolean peer(Entity e) {
        // Any living entity holding the space-time power counts as a peer; peers are skipped by
        // other owners' fields.
        return e instanceof LivingEntity living
                && PowerUtil.getPowerHandler(living).getPowerInstance(SpaceTimeTeleportation.POWER) != null;
    }

    private static boolean rawStopped(Entity e) {
        // Returns true for any Stop session that covers the entity, unless the entity is that
        // session's owner or a peer.
        for (Session s : ACTIVE.values())
            if (s.modes.contains(Mode.STOP) && e != s.owner && covers(s, e) && !peer(e))
                return true;
        return false;
    }

    /** Server truth; the synced attachment is the client projection of this predicate. */
    public static boolean stopped(Entity e) {
        return e.level().isClientSide() ? e.hasData(STOPPED) && e.getData(STOPPED) : rawStopped(e);
    }

    /** The in-field rate: 0 frozen (stop), 1/16 slow, 1 otherwise — the owner and peers are immune. */
    public static double rate(Entity e) {
        // Clients read the synced rate. On the server, a Stop from another owner returns 0 at
        // once, while a Slow from another owner only marks the result as slow.
        if (e.level().isClientSide()) return e.hasData(RATE) ? e.getData(RATE) : 1;
        boolean slow = false;
        for (Session s : ACTIVE.values()) {
            // Skips fields that don't cover the entity, and also skips them for a peer that isn't
            // their owner.
            if (!covers(s, e) || e != s.owner && peer(e)) continue;
            if (e != s.owner && s.modes.contains(Mode.STOP)) return 0;
            slow |= e != s.owner && s.modes.contains(Mode.SLOW);
        }
        // A slow rate of 0.0625 is 1/16.
        return slow ? 0.0625 : 1;
    }

    /** 1/rate, or 1 when frozen. */
    public static double factor(Entity e) {
        double r = rate(e);
        // Rate 0.0625 gives 16. A frozen rate of 0 gives 1 rather than dividing by zero.
        return r == 0 ? 1 : 1 / r;
    }

    /**
     * Swing-rate factor inside a time-dilated field. Players use their {@code attack_speed} without
     * the time-dilation attack modifier; other entities use the plain field factor.
     */
    public static double attackFactor(LivingEntity e) {
        double field = factor(e);
        // A factor of 1 or less means not slowed or frozen, and that value is returned unchanged,
        // as it is for every non-player.
        if (field <= 1 || !(e instanceof Player)) return field;
        AttributeInstance attribute = e.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute == null) return 1;
        double speed = AttributeValues.without(attribute, Identifier.parse("fenvilia:time_dilation/attack"));
        // Attack speed 4 gives a blend of 0.5 and a factor of 4/3.5 ≈ 1.14. Speed 1.6 gives a
        // blend of 0.4 and 1.6/1.2 ≈ 1.33.
        double selfBlend = Math.min(.5, speed * .25);
        return speed <= 0 ? 1 : speed / (speed - selfBlend);
    }

    /** Camera factor: 16 while slowed but not frozen, otherwise 1. */
    public static double cameraFactor(LivingEntity e) {
        // Calls rate twice; only the open range between 0 and 1, meaning slowed, yields 16.
        return rate(e) > 0 && rate(e) < 1 ? 16 : 1;
    }

    /** Work rate for a block: 0 when stopped, the biological rate under terrain-allowed Forward, else 1. */
    public static int workRate(Level level, BlockPos pos) {
        // Stopped history areas freeze block work.
        if (level instanceof ServerLevel sl && TemporalHistory.stopped(sl, pos)) return 0;
        // Block distance is measured from the owner to the block's center. Owners and peers do not
        // matter for blocks.
        int forward = 1;
        for (Session session : ACTIVE.values()) {
            if (session.level != level
                    || session.owner.position().distanceToSqr(pos.getCenter()) > session.radius * session.radius) {
                continue;
            }
            // Any stop freezes every contained block, including around the owner.
            if (session.modes.contains(Mode.STOP)) return 0;
            // Forward raises the rate only where terrain changes are allowed for that owner. A
            // Stop found later still returns 0.
            if (session.modes.contains(Mode.FORWARD) && terrainAllowed(session)) forward = BIOLOGICAL_RATE;
        }
        return forward;
    }

    /** Whether the owner's Forward field is the first one growing this block; never under a rewinding field. */
    public static boolean growthOwner(LivingEntity owner, BlockPos pos) {
        // First pass: any terrain-allowed rewinding field over the block vetoes growth for every
        // owner.
        for (Session session : ACTIVE.values()) {
            if (session.level == owner.level() && terrainAllowed(session) && rewinds(session)
                    && session.owner.position().distanceToSqr(pos.getCenter()) <= session.radius * session.radius) {
                return false;
            }
        }
        // Second pass: only the first covering Forward session in ACTIVE order can claim the
        // block, so overlapping Forward fields give a single owner.
        for (Session session : ACTIVE.values()) {
            if (session.level == owner.level() && terrainAllowed(session) && session.modes.contains(Mode.FORWARD)
                    && session.owner.position().distanceToSqr(pos.getCenter()) <= session.radius * session.radius) {
                return session.owner == owner;
            }
        }
        return false;
    }

    /** Whether the owner's rewinding field is the first one covering this block. */
    public static boolean reverseGrowthOwner(LivingEntity owner, BlockPos pos) {
        // Like the second pass of growthOwner, but for rewinding fields; sneaking Rewind is
        // repair, not rewinding.
        for (Session session : ACTIVE.values()) {
            if (session.level == owner.level() && terrainAllowed(session) && rewinds(session)
                    && session.owner.position().distanceToSqr(pos.getCenter()) <= session.radius * session.radius) {
                return session.owner == owner;
            }
        }
        return false;
    }

    /** Gives the first rewinding field covering the block a rewind opportunity; returns whether one did. */
    public static boolean reverseGrowth(ServerLevel level, BlockPos pos) {
        // Only the first matching session gets an opportunity per call; later overlapping fields
        // are not asked.
        for (Session session : ACTIVE.values()) {
            if (session.level != level || !terrainAllowed(session) || !rewinds(session)
                    || session.owner.position().distanceToSqr(pos.getCenter()) > session.radius * session.radius) {
                continue;
            }
            BiologicalRewind.randomOpportunity(session.owner, pos, session.radius, session.owner.getRandom());
            return true;
        }
        return false;
    }

    /** Stopped history areas plus live Time Stop volumes. */
    public static List<AABB> stoppedAreas(Level level) {
        // Copies the history areas so the returned list can be extended without touching that
        // source.
        ArrayList<AABB> result = new ArrayList<>(TemporalHistory.stoppedAreas(level));
        for (Session s : ACTIVE.values()) {
            if (s.level == level && s.modes.contains(Mode.STOP)) {
                // A cube of side 2 × radius centered on the owner, which encloses the sphere that
                // covers() tests.
                result.add(new AABB(s.owner.position(), s.owner.position()).inflate(s.radius));
            }
        }
        return result;
    }

    /**
     * Biological rate for one entity this tick: 0 when stopped or locked, negative under any rewind,
     * positive under any forward, otherwise 1. Peers ignore fields of other owners.
     */
    public static int biologicalRate(Entity e) {
        // A history lock of 2 or more counts as frozen, like a stop.
        if (stopped(e) || TemporalHistory.lock(e) >= 2) return 0;
        boolean forward = false;
        for (Session s : ACTIVE.values())
            if (covers(s, e) && (e == s.owner || !peer(e))) {
                // The first covering rewinding field wins over any Forward already seen.
                if (rewinds(s)) return -BIOLOGICAL_RATE;
                forward |= s.modes.contains(Mode.FORWARD);
            }
        return forward ? BIOLOGICAL_RATE : 1;
    }

    private static boolean forward(LivingEntity e) {
        // Requires a non-peer, non-juvenile entity whose biological rate is above 1, which means a
        // Forward with no rewind, stop or lock.
        if (peer(e) || BiologicalTime.juvenile(e) || biologicalRate(e) <= 1) return false;
        for (Session session : ACTIVE.values())
            if (session.owner != e && session.owner.isShiftKeyDown()
                    && session.modes.contains(Mode.FORWARD) && covers(session, e))
                return true;
        return false;
    }


    /** Fuse rate: stop wins, then rewind, forward and slow. */
    public static double fuseRate(Entity e) {
        // Owners and peers are not excluded here.
        double rate = 1;
        for (Session session : ACTIVE.values()) {
            if (!covers(session, e)) continue;
            if (session.modes.contains(Mode.STOP)) return 0;
            // Once rewind sets -300, Forward and Slow cannot apply, because they need rate >= 0
            // and rate == 1.
            if (rewinds(session)) {
                rate = -BIOLOGICAL_RATE;
            } else if (rate >= 0 && session.modes.contains(Mode.FORWARD)) {
                rate = BIOLOGICAL_RATE;
            } else if (rate == 1 && session.modes.contains(Mode.SLOW)) {
                rate = 0.0625;
            }
        }
        return rate;
    }

    private static Map<Entity, Frozen> frozen(Entity e) {
        return e.level().isClientSide() ? CLIENT_FROZEN : SERVER_FROZEN;
    }

    private static void release(Entity entity) {
        // Called on every tick an entity is not stopped, so with no snapshot it only clears
        // STOPPED and the leases.
        Frozen saved = frozen(entity).remove(entity);
        if (saved != null) {
            entity.fallDistance = saved.fallDistance;
            entity.setOnGround(saved.onGround);
            if (!entity.level().isClientSide()) {
                // Restoring velocity happens on the server only, through DirectedMotionAbility.
                DirectedMotionAbility.motion(entity, saved.velocity);
            }
        }
        if (!entity.level().isClientSide() && entity.hasData(STOPPED) && entity.getData(STOPPED)) {
            entity.setData(STOPPED, false);
        }
        if (!entity.level().isClientSide() && entity instanceof LivingEntity living) {
            List<Lease> effects = STOP_EFFECTS.remove(living);
            // Each lease removes its effect only if the effect is still its own.
            if (effects != null) effects.forEach(lease -> lease.close(living));
        }
    }

    private static void before(Entity e) {
        boolean stopped = stopped(e);
        // The server publishes rate and stop state to clients.
        if (!e.level().isClientSide()) {
            // Server-side, the rate and stop state are recomputed every entity tick but written to
            // the attachments only on change.
            float rate = (float) rate(e);
            float old = e.hasData(RATE) ? e.getData(RATE) : 1f;
            if (rate != old) e.setData(RATE, rate);
            boolean wasStopped = e.hasData(STOPPED) && e.getData(STOPPED);
            if (wasStopped != stopped) e.setData(STOPPED, stopped);
        }
        if (!stopped) {
            release(e);
            // Movement lock keeps vertical motion and zeroes horizontal motion.
            if (StasisControl.movementLocked(e)) e.setDeltaMovement(e.getDeltaMovement().multiply(0, 1, 0));
            return;
        }
        // computeIfAbsent keeps the snapshot from the first frozen tick; later frozen ticks don't
        // overwrite it.
        frozen(e)
                .computeIfAbsent(e,
                k -> new Frozen(e.getDeltaMovement(), e.getYRot(), e.getXRot(),
                e.fallDistance, e.onGround()));
        e.setDeltaMovement(Vec3.ZERO);
        // Overwritten each frozen tick and removed again in after(), so it always holds the age
        // from before this tick.
        if (!e.level().isClientSide() && e instanceof AgeableMob mob) AGES.put(mob, mob.getAge());
        if (!e.level().isClientSide() && e instanceof LivingEntity living) {
            // One blindness and one darkness lease per entity, kept until release() closes them.
            List<Lease> leases = STOP_EFFECTS.computeIfAbsent(living,
                    k -> List.of(new Lease(MobEffects.BLINDNESS), new Lease(MobEffects.DARKNESS)));
            // 80-tick effects, refreshed by Lease.apply while fewer than 40 ticks remain.
            leases.forEach(lease -> lease.apply(living, 4 * 20));
            living.stopUsingItem();
        }
    }

    private static void after(Entity e) {
        // Living entities still run their tick while stopped, so after() rewinds rotation, motion,
        // fall state and age to the snapshot.
        if (stopped(e)) {
            Frozen saved = frozen(e).get(e);
            if (saved != null) {
                e.setYRot(saved.yaw);
                e.setXRot(saved.pitch);
                if (e instanceof LivingEntity living) {
                    living.setYHeadRot(saved.yaw);
                    living.setYBodyRot(saved.yaw);
                }
            }
            e.setDeltaMovement(Vec3.ZERO);
            // Undo fall and ground changes made during the frozen tick.
            if (saved != null) {
                e.fallDistance = saved.fallDistance;
                e.setOnGround(saved.onGround);
            }
            // Undo aging during the frozen tick.
            if (!e.level().isClientSide() && e instanceof AgeableMob ageable) {
                Integer age = AGES.remove(ageable);
                if (age != null) ageable.setAge(age);
            }
            // Biological time still advances on frozen ticks. biologicalRate() reports 0 for
            // stopped entities, which BiologicalTime may use.
            if (!e.level().isClientSide() && e instanceof LivingEntity living) BiologicalTime.tick(living);
            return;
        }
        if (StasisControl.movementLocked(e)) e.setDeltaMovement(e.getDeltaMovement().multiply(0, 1, 0));
        if (e.level().isClientSide() || !(e instanceof LivingEntity living)) return;
        BiologicalTime.tick(living);
        // Leaving the sneaking Forward exposure resets the count and withdraws the wither this
        // class applied.
        if (!forward(living)) {
            Exposure old = EXPOSURE.remove(living);
            if (old != null) old.wither.close(living);
            return;
        }
        if (BiologicalTime.juvenile(living)) {
            Exposure old = EXPOSURE.remove(living);
            if (old != null) old.wither.close(living);
            return;
        }
        Exposure exposure = EXPOSURE.computeIfAbsent(living, k -> new Exposure());
        // The count only reaches 60 after 60 consecutive qualifying ticks, 3 seconds at 20 ticks
        // per second.
        if (++exposure.ticks < 60) return;
        // The 80-tick wither is renewed under the Lease refresh rule while exposure lasts.
        exposure.wither.apply(living, 4 * 20);
    }

    public static void register(IEventBus bus) {
        // The attachment register must go on the given bus; the listeners below go on the game
        // bus.
        DATA.register(bus);
        TemporalSchedules.register(bus);
        // HIGHEST priority makes the freeze and the rate sync run before normal-priority pre-tick
        // listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (EntityTickEvent.Pre event) -> {
            Entity e = event.getEntity();
            before(e);
            // Non-living entities skip their tick entirely while stopped or locked.
            if ((stopped(e) || TemporalHistory.lock(e) >= 2) && !(e instanceof LivingEntity)) {
                // Copies the current position into the previous one, so interpolation shows no
                // movement for the skipped tick.
                e.setOldPosAndRot();
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> after(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> {
            // Sessions are processed in an order that rotates each tick.
            var sessions = new ArrayList<>(ACTIVE.values());
            // Rotates left by game time modulo the count; 3 sessions at time 7 rotate by 1, so the
            // second session runs first. The "first session" queries still use ACTIVE order.
            if (!sessions.isEmpty()) Collections.rotate(sessions, -Math.floorMod(
                    event.getServer().overworld().getGameTime(), sessions.size()));
            for (Session s : sessions) {
                // Each server processes only sessions whose owner belongs to it.
                if (s.owner.level().getServer() != event.getServer()) continue;
                int radius = radius(s.owner);
                // Iterates a copy because remove() changes the mode set. The level was captured at
                // session creation, so a dimension change ends every mode.
                for (Mode mode : EnumSet.copyOf(s.modes)) {
                    if (s.owner.level() != s.level || !usable(s.owner, mode)
                            || !StaminaAccounting.sustain(s.owner, s.bills.get(mode), mode.cost, 20,
                                    PREFIX + "progression")) remove(s, mode);
                }
                // Radius updates are applied after the mode checks, so a changed radius takes
                // effect this same tick.
                s.radius = radius;
                boolean repairing = s.modes.contains(Mode.REWIND) && s.owner.isShiftKeyDown();
                // Switching between rewind and repair restarts the repair count and growth clock,
                // and re-sends the message with the new title.
                if (s.repairing != repairing) {
                    s.repairing = repairing;
                    s.repairTicks = 0;
                    s.growth.resetClock();
                    if (s.modes.contains(Mode.REWIND)) feedback(s, Mode.REWIND, true);
                }
                if (repairing) {
                    // Repair runs every 10th consecutive sneaking tick.
                    if (++s.repairTicks >= 10) {
                        s.repairTicks = 0;
                        TemporalEquipmentRepair.repair(s.owner, s.radius);
                    }
                } else {
                    s.repairTicks = 0;
                    // The true flag runs the growth in rewind direction. A Forward in the same
                    // session also ticks below, so both can run in one tick.
                    if (rewinds(s)) s.growth.tick(s.owner, s.radius, true);
                }
                // Forward grows only inside an explicit Forward field.
                if (s.modes.contains(Mode.FORWARD)) s.growth.tick(s.owner, s.radius);
            }
            // Also clears exposures for entities that no longer tick, since after() would
            // otherwise never drop them.
            for (LivingEntity e : List.copyOf(EXPOSURE.keySet())) {
                if (e.level().getServer() != event.getServer() || forward(e)) continue;
                Exposure removed = EXPOSURE.remove(e);
                if (removed != null) removed.wither.close(e);
            }
            // Release entities no longer inside any stop field.
            for (Entity e : List.copyOf(SERVER_FROZEN.keySet())) {
                // Uses rawStopped because this is server state and release() also clears the
                // synced flag.
                if (e.level().getServer() == event.getServer() && !rawStopped(e)) release(e);
            }
        });
        // Ignores this class's own effects. Any other source applying the same type marks the
        // matching lease external, so it neither refreshes nor removes that effect.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Added event) -> {
            if (OWN_EFFECT.get()) return;
            List<Lease> effects = STOP_EFFECTS.get(event.getEntity());
            if (effects != null) effects.stream()
                    .filter(lease -> lease.type.equals(event.getEffectInstance().getEffect()))
                    .forEach(lease -> lease.external = true);
            Exposure exposure = EXPOSURE.get(event.getEntity());
            if (exposure != null && event.getEffectInstance().is(MobEffects.WITHER))
                exposure.wither.external = true;
        });
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            Entity attacker = event.getSource().getEntity();
            // A player hitting an entity frozen by an active Stop while the player's stamina value
            // is below 0 turns the Stop off and cancels the hit.
            if (attacker instanceof ServerPlayer user && active(user, Mode.STOP) && stopped(event.getEntity())
                    && (Integer) PlayerAttachments.get(user, "fenvilia:stamina") < 0) {
                set(user, Mode.STOP, false);
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post event) -> {
            // Only hits that removed health or absorption are charged.
            if (event.getHealthDamage() <= 0 && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0) return;
            Entity attacker = event.getSource().getEntity();
            if (attacker instanceof ServerPlayer user && active(user, Mode.STOP) && stopped(event.getEntity())) {
                // Each hit on a stopped entity while the attacker's Stop is active costs 40
                // stamina.
                StaminaAccounting.spend(user, 40, PREFIX + "progression");
            }
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> {
            // Removing each mode ends its sustain and, once the set is empty, drops the session.
            List.copyOf(ACTIVE.values()).stream()
                    .filter(s -> s.owner.level().getServer() == event.getServer())
                    .forEach(s -> EnumSet.copyOf(s.modes).forEach(mode -> remove(s, mode)));
            for (Entity e : List.copyOf(SERVER_FROZEN.keySet()))
                if (e.level().getServer() == event.getServer()) release(e);
            // Exposures are closed and cleared for all entities, not only those of the stopping
            // server.
            EXPOSURE.forEach((e, x) -> x.wither.close(e));
            EXPOSURE.clear();
            AGES.clear();
        });
    }

    /** One owner's active modes, with per-mode stamina sustains and growth state. */
    private static final class Session {
        /**
         * Growth state for this owner, whose clock restarts when repair mode toggles.
         */
        final TemporalGrowth growth = new TemporalGrowth();
        final LivingEntity owner;
        /**
         * Fixed at creation; the server tick drops modes once the owner's level differs.
         */
        final Level level;
        final EnumSet<Mode> modes = EnumSet.noneOf(Mode.class);
        /**
         * One distinct placeholder object per mode, created in the constructor so lookups never
         * return null. StaminaAccounting receives it as the sustain key.
         */
        final EnumMap<Mode, Object> bills = new EnumMap<>(Mode.class);
        /**
         * Refreshed from the owner's attachment on set() and each server tick.
         */
        int radius;
        /**
         * Counts up to 10 while repairing and resets whenever the session is not repairing.
         */
        int repairTicks;
        /**
         * Repair state from the last server tick, used to detect a change in sneaking.
         */
        boolean repairing;

        Session(LivingEntity owner) {
            this.owner = owner;
            this.level = owner.level();
            this.radius = TemporalFields.radius(owner);
            for (Mode mode : Mode.values()) this.bills.put(mode, new Object());
        }
    }
}
