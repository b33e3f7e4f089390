/*
 * Records an area around a Space-Time power user and winds it back, either to one saved moment
 * (Time Loop) or backwards frame by frame (Time Reversal). The static entry points open one
 * Session per owner and kind, and each Session captures tracked entities, inventories, watched
 * containers and terrain into Frames. The server tick listener advances every session, recording
 * or playing back, and closes it when its time, stamina or eligibility runs out. Listeners added
 * in register feed deaths, drops, spawns and block changes into the covering sessions, so a
 * restore reclaims or refunds resources instead of creating them. The thread-local APPLYING flag
 * marks work done by a restore so those listeners skip it, and a synced lock attachment marks
 * entities held by playback.
 */
package net.fenvilia.power.spacetime;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.mixin.HistoryContainerAccess;
import net.fenvilia.mixin.HistoryOrbAccess;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.fenvilia.weapon.SpecialArrow;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.PlayerUtil;

import org.slf4j.Logger;

/**
 * Runs the Time Loop and Time Reversal sessions of the Space-Time power.
 */
public final class TemporalHistory {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * LOOP keeps only its first frame and jumps back to it on demand; REVERSAL appends a frame
     * each interval and later plays the frames backwards.
     */
    public enum Kind { LOOP, REVERSAL }

    /**
     * 2400 ticks is 120 seconds at the standard 20 ticks per second, which the save and return
     * messages quote; returnLoop also uses it to push the deadline forward.
     */
    public static final int LOOP_DURATION_TICKS = 2400;
    /**
     * Upper bound used by selectedRadius for loops; the lower bound there is always 5.
     */
    public static final int LOOP_MAX_RADIUS = 30;
    public static final int REVERSAL_MAX_RADIUS = 20;

    /**
     * 800 ticks is the 40 second recording window quoted in the start message; valid ends a
     * recording session once this many ticks have passed since start.
     */
    public static final int REVERSAL_RECORD_TICKS = 800;
    public static final int REVERSAL_FRAME_TICKS = 1;
    /**
     * With one frame per tick the cap matches the recording window, so a full recording holds at
     * most 800 captured frames, not counting playback.
     */
    public static final int REVERSAL_MAX_FRAMES = 800;

    /**
     * A session is keyed by owner and kind, so one owner can run a loop and a reversal together
     * but never two of the same kind; open replaces an existing session under the same key.
     */
    private record Key(UUID owner, Kind kind) {}

    /**
     * Insertion order decides which session ticks first. Session.close removes entries, so code
     * that may close sessions while looping iterates over a copy of the values.
     */
    private static final Map<Key, Session> ACTIVE = new LinkedHashMap<>();
    /**
     * Players who logged out; online and usable treat them as absent until the login listener
     * removes them.
     */
    private static final Set<UUID> OFFLINE = new HashSet<>();
    /**
     * True while a restore or a refund drop is running on this thread, so the world-change hooks
     * and event listeners ignore changes the history makes itself.
     */
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
    /**
     * Nesting depth of explosionBatch; while it is above zero, loose items that join the world are
     * not booked as terrain drops.
     */
    private static final ThreadLocal<Integer> EXPLOSION_BATCH = ThreadLocal.withInitial(() -> 0);
    /**
     * Innermost open ExplosionCapture on this thread; each capture remembers the one it replaced,
     * forming a stack.
     */
    private static final ThreadLocal<ExplosionCapture> EXPLOSION_BLOCK = new ThreadLocal<>();

    /**
     * Namespace prefix for every player attachment key read or written here.
     */
    private static final String PREFIX = "fenvilia:space_time_manipulation/";

    /**
     * True only when some session in the same level covers the position and no restore is running,
     * so callers record changes made by players but not those made by playback.
     */
    public static boolean watching(ServerLevel level, BlockPos pos) {
        return !ACTIVE.isEmpty() && !applying() && ACTIVE.values().stream().anyMatch(s ->
                s.level == level && s.covers(pos));
    }

    /**
     * Runs the action with the depth raised by one and always restores it, removing the
     * thread-local at the outermost level; nested calls from 0 to 1 to 2 unwind back to 1 and then
     * to removal.
     */
    public static void explosionBatch(Runnable action) {
        int depth = EXPLOSION_BATCH.get();
        EXPLOSION_BATCH.set(depth + 1);
        try { action.run(); } finally {
            if (depth == 0) EXPLOSION_BATCH.remove();
            else EXPLOSION_BATCH.set(depth);
        }
    }

    /**
     * Collects drops and experience for one block broken by an explosion, opened before the block
     * is processed and closed after it, like a try-with-resources scope.
     */
    public static final class ExplosionCapture implements AutoCloseable {
        private final ServerLevel level;
        private final BlockPos pos;
        private final BlockState state;
        private final ExplosionCapture previous;
        private final List<ItemStack> drops = new ArrayList<>();
        private int xp;

        /**
         * Pushes itself as the current capture so the entity-join listener can add experience orbs
         * to it; the position is made immutable because mutable positions are often reused by
         * callers.
         */
        public ExplosionCapture(ServerLevel level, BlockPos pos, BlockState state) {
            this.level = level;
            this.pos = pos.immutable();
            this.state = state;
            this.previous = EXPLOSION_BLOCK.get();
            EXPLOSION_BLOCK.set(this);
        }

        /**
         * Copies each non-empty stack, and records nothing when the block-drops game rule is off,
         * so the receipt matches what the world actually produced.
         */
        public void output(ItemStack stack) {
            if (!stack.isEmpty() && level.getGameRules().get(GameRules.BLOCK_DROPS)) drops.add(stack.copy());
        }

        /**
         * Pops this capture first so a nested capture's close restores the outer one before
         * sessions are notified.
         */
        @Override
        public void close() {
            if (previous == null) EXPLOSION_BLOCK.remove();
            else EXPLOSION_BLOCK.set(previous);
            // A receipt is only issued when the block type actually changed; if the explosion left
            // the block in place, no terrain loss is recorded even if drops were reported.
            if (level.getBlockState(pos).getBlock() != state.getBlock()) {
                for (Session session : List.copyOf(ACTIVE.values()))
                    if (session.level == level && session.covers(pos))
                        session.terrain.receipt(pos, state, drops, xp);
            }
        }
    }

    /** Synchronized lock level: 0 free, 1 session owner during playback, 2 frozen by playback. */
    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Per-entity lock level, 0 by default and synced to clients as a variable-length integer so
     * they can see which entities playback holds.
     */
    private static final DeferredHolder<
            AttachmentType<?>, AttachmentType<Integer>> LOCK =
            DATA.register("temporal_history_lock", () -> AttachmentType
                    .builder(() -> 0)
                    .sync(ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * Returns 0 for null and for entities that never received the attachment, so callers can
     * compare against 1 or 2 without extra checks.
     */
    public static int lock(Entity entity) {
        return entity == null ? 0 : entity.hasData(LOCK) ? entity.getData(LOCK) : 0;
    }

    /**
     * Takes the highest level over all playing sessions that track the actor and find it eligible:
     * 1 if the actor owns that session, 2 otherwise; an actor playing its own reversal inside
     * someone else's playback gets 2.
     */
    private static int wantedLock(Entity actor) {
        int lock = 0;
        for (Session s : ACTIVE.values()) {
            if (s.playing && s.objects.containsKey(actor.getUUID()) && s.eligible(actor))
                lock = Math.max(lock, actor.getUUID().equals(s.id) ? 1 : 2);
        }
        return lock;
    }

    /**
     * Reads this thread's flag; restore and close set it and put back the previous value, so
     * nested calls keep it set.
     */
    public static boolean applying() { return APPLYING.get(); }

    /**
     * Phase published by Session.publish: 0 none, 1 loop, 2 reversal recording, 3 playback.
     */
    public static int phase(LivingEntity owner) {
        return (Integer) PlayerAttachments.get(owner, PREFIX + "history_phase");
    }

    /**
     * Colour is chosen from keywords: failure words such as "cannot", "insufficient" or a leading
     * "No " give red, "skipped" or "unrecoverable" give gold, "released" or "disabled" give gray,
     * anything else green. "Time Loop disabled" shows gray, "Reversal finished - 2 entities
     * skipped" gold.
     */
    private static void message(LivingEntity user, String text) {
        if (user instanceof ServerPlayer player) player.sendOverlayMessage(Component.literal(text).withStyle(
                !text.contains("insufficient") && !text.startsWith("No ") && !text.contains("cannot")
                        && !text.contains("cancelled") && !text.contains("must ") && !text.contains("needs ")
                        && !text.contains("exceeded") && !text.contains("too many")
                        ? !text.contains("unrecoverable") && !text.contains("skipped")
                        ? !text.contains("released") && !text.contains("disabled") ? ChatFormatting.GREEN
                        : ChatFormatting.GRAY : ChatFormatting.GOLD : ChatFormatting.RED));
    }

    /**
     * A peer is any other living entity that holds the Space-Time power; sessions treat peers as
     * ineligible, so they are neither tracked nor restored.
     */
    static boolean peer(Entity actor, UUID owner) {
        return !actor.getUUID().equals(owner) && actor instanceof LivingEntity living
                && PowerUtil.getPowerHandler(living).getPowerInstance(SpaceTimeTeleportation.POWER) != null;
    }

    /**
     * A player counts as online only if not marked offline, still connected and not removed; a
     * respawned replacement passes while the old instance fails on isRemoved.
     */
    static boolean online(ServerPlayer player) {
        return !OFFLINE.contains(player.getUUID()) && player.connection != null
                && player.connection.getConnection().isConnected() && !player.isRemoved();
    }

    /**
     * Looks up the entity by UUID: the player list first, then the current player of the
     * fallback's connection, which follows a respawned player to the new instance, and finally
     * every level. Returns null when nothing is found or the followed player is offline.
     */
    static Entity find(MinecraftServer server, UUID uuid, Entity fallback) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) return player;
        if (fallback instanceof ServerPlayer old && old.connection != null) {
            ServerPlayer current = old.connection.player;
            return current.getUUID().equals(uuid) && online(current) ? current : null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity actor = level.getEntity(uuid);
            if (actor != null) return actor;
        }
        return null;
    }

    /**
     * Fails for removed, offline or destabilized users and when the toggle attachment is non-zero;
     * dead users pass only when fatal is true, which lets a dying owner still trigger a loop
     * return. Otherwise the user needs the Space-Time power with the matching dummy ability
     * unlocked.
     */
    public static boolean usable(LivingEntity user, Kind kind, boolean fatal) {
        if (user.isRemoved() || (!fatal && !user.isAlive()) || OFFLINE.contains(user.getUUID())
                || user.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || (Integer) PlayerAttachments.get(user, PREFIX + "toggle") != 0) return false;
        PowerInstance power = PowerUtil.getPowerHandler(user)
                .getPowerInstance(SpaceTimeTeleportation.POWER);
        AbilityInstance<?> node = power == null ? null : power.getAbilities()
                .get((kind == Kind.LOOP ? "time_loop" : "time_reversal") + "_dummy");
        return node != null && node.isUnlocked();
    }

    /**
     * Two spheres overlap when the squared centre distance is at most the squared sum of radii:
     * centres 40 blocks apart with radii 20 and 20 give 1600 <= 1600, an overlap.
     */
    public static boolean overlaps(ServerLevel level, BlockPos center, int radius) {
        return ACTIVE.values().stream().anyMatch(s -> s.level == level
                && s.center.distSqr(center) <= Math.pow(s.radius + radius, 2));
    }

    /**
     * True while any session is playing back, in any level.
     */
    public static boolean hasPlayback() {
        return ACTIVE.values().stream().anyMatch(s -> s.playing);
    }

    /**
     * Like watching, but counts only sessions that are playing back and does not depend on the
     * applying flag.
     */
    public static boolean stopped(ServerLevel level, BlockPos pos) {
        return ACTIVE.values().stream().anyMatch(s -> s.playing && s.level == level && s.covers(pos));
    }

    /**
     * Returns the bounding box of each playing session in the level, a cube of half-width radius
     * around the centre block, larger than the sphere covers checks.
     */
    public static List<AABB> stoppedAreas(Level level) {
        return ACTIVE.values().stream()
                .filter(s -> s.playing && s.level == level)
                .map(s -> new AABB(s.center).inflate(s.radius))
                .toList();
    }

    public static int selectedRadius(LivingEntity user) {
        return selectedRadius(user, Kind.REVERSAL);
    }

    /**
     * Clamps the stored selection into 5 to 30 for loops and 5 to 20 for reversals; a stored 25
     * yields 25 for a loop but 20 for a reversal.
     */
    public static int selectedRadius(LivingEntity user, Kind kind) {
        return Math.clamp((Integer) PlayerAttachments.get(user, PREFIX + "history_selected_radius"),
                5, kind == Kind.LOOP ? LOOP_MAX_RADIUS : REVERSAL_MAX_RADIUS);
    }

    /**
     * Each cost is a fixed amount and does not change with the radius argument; saveLoop adds 40,
     * 60 and 2 into a required total of 102.
     */
    public static int loopUpkeep(int radius) { return 2; }
    public static int saveCost(int radius) { return 40; }
    public static int returnCost(int radius) { return 60; }
    public static int recordCost(int radius) { return 0; }

    /**
     * Players pass while their stamina attachment reads zero or more; any other living owner
     * passes.
     */
    private static boolean enough(LivingEntity owner, int cost) {
        return !(owner instanceof Player) || (Integer) PlayerAttachments.get(owner, "fenvilia:stamina") >= 0;
    }

    /**
     * Only players spend stamina, booked under this power's progression key.
     */
    private static void charge(LivingEntity owner, int cost) {
        if (owner instanceof Player) StaminaAccounting.spend(owner, cost, PREFIX + "progression");
    }

    /**
     * Opens a session centred on the user's block with the selected radius, or returns null after
     * telling the user why. Failure paths must not leave a lease held, so the lease is released if
     * the constructor throws.
     */
    private static Session open(LivingEntity user, Kind kind) {
        if (!usable(user, kind, false)) return null;
        int radius = selectedRadius(user, kind);
        BlockPos center = user.blockPosition();
        ServerLevel level = (ServerLevel) user.level();
        Key key = new Key(user.getUUID(), kind);
        // Sessions of other keys in the same level may not intersect; a session under the same key
        // is skipped here because it is about to be replaced.
        for (Map.Entry<Key, Session> entry : ACTIVE.entrySet()) if (!entry.getKey().equals(key)
                && entry.getValue().level == level
                && entry.getValue().center.distSqr(center) <= Math.pow(entry.getValue().radius + radius, 2)) {
            message(user, "Temporal histories cannot overlap");
            return null;
        }
        // Areas already claimed by another temporal transaction outside this class are refused as
        // well.
        if (WorldChanges.temporalOverlap(level, center, radius)) {
            message(user, "Another temporal transaction occupies this area");
            return null;
        }
        // Every chunk inside the radius must already be loaded; the lease keeps them loaded while
        // the session runs and is released in close.
        Optional<ChunkRetention.Lease> lease = ChunkRetention.retainLoaded(level,
                SpatialOperations.chunks(center, radius));
        if (lease.isEmpty()) {
            message(user, "The whole history area must already be loaded");
            return null;
        }
        Session next;
        // The constructor throws IllegalStateException when the 512-actor or 128-chunk cap is
        // exceeded during the first observe; its message is shown to the user.
        try {
            next = new Session(user, kind, center, radius, lease.get());
        } catch (IllegalStateException error) {
            lease.get().close();
            message(user, error.getMessage());
            return null;
        }
        // The new session is stored before the old one closes; close removes its key only if the
        // map still holds that same session, so the replacement stays registered.
        Session old = ACTIVE.put(key, next);
        if (old != null) old.close();
        // Publishing after storing lets publish see the new session among the owner's entries.
        next.publish();
        return next;
    }

    /**
     * Acts as an on/off switch: an existing loop is closed, otherwise a new one is saved with its
     * costs checked.
     */
    public static void toggleLoop(LivingEntity user) {
        Session active = ACTIVE.get(new Key(user.getUUID(), Kind.LOOP));
        if (active != null) {
            active.close();
            message(user, "Time Loop disabled");
        } else saveLoop(user);
    }

    /**
     * The stamina check covers saving, one later return and the first upkeep tick, but only the
     * save cost is charged here; the rest is charged on return and while ticking.
     */
    public static boolean saveLoop(LivingEntity user) {
        int radius = selectedRadius(user, Kind.LOOP);
        if (!enough(user, saveCost(radius) + returnCost(radius) + loopUpkeep(radius))) {
            message(user, "Time Loop needs stamina for saving, one return and initial upkeep");
            return false;
        }
        Session s = open(user, Kind.LOOP);
        if (s == null) return false;
        charge(user, saveCost(radius));
        message(user, "Time Loop saved - 120 seconds, radius " + s.radius);
        return true;
    }

    /**
     * Jumps the owner's loop back to its only frame, index 0, and renews the 120 second window
     * from now. valid(true) lets this run for an owner who is already dying.
     */
    public static boolean returnLoop(LivingEntity user) {
        Session s = ACTIVE.get(new Key(user.getUUID(), Kind.LOOP));
        if (s == null || !s.valid(true) || !enough(user, returnCost(s.radius))) {
            message(user, "No usable Time Loop or insufficient stamina");
            return false;
        }
        charge(user, returnCost(s.radius));
        // Restore is run as a loop restore, so the owner's own state is applied in full;
        // restoreDetails afterwards lists any skipped terrain, entities or inventory transactions
        // for the message.
        s.restore(0, false);
        s.loopDeadline = s.now() + LOOP_DURATION_TICKS;
        s.publish();
        if (user instanceof ServerPlayer player) PlayerUtil.playSound(player, user.getX(), user.getEyeY(), user.getZ(),
                Identifier.parse("fenvilia:time_stop"), SoundSource.PLAYERS, 1f, 2f);
        message(user, "Time Loop returned - 120 seconds renewed" + s.restoreDetails);
        return true;
    }

    /**
     * Pressing while recording starts playback, pressing during playback does nothing further, and
     * pressing with no session starts recording. Returns whether the press was accepted.
     */
    public static boolean pressReversal(LivingEntity user) {
        Session s = ACTIVE.get(new Key(user.getUUID(), Kind.REVERSAL));
        if (s != null && !s.playing) {
            // At least two frames are needed because playback begins one frame before the latest,
            // which is roughly the present state.
            if (!s.valid(false) || s.frames.size() < 2) {
                message(user, "No recorded frames to reverse yet");
                return false;
            }
            // Starts continuous stamina upkeep under the session's upkeep token; tick renews it
            // each step and close ends it.
            if (!StaminaAccounting.sustain(user, s.upkeep, 10, 20, PREFIX + "progression")) return false;
            s.playing = true;
            // With 5 frames the cursor starts at 3, and ticks restore frames 3, 2, 1 and 0 before
            // playback ends.
            s.cursor = s.frames.size() - 2;
            // Setting next to the current time makes the very next tick restore the first frame
            // instead of waiting one interval.
            s.next = s.now();
            // Locks every eligible tracked entity now, so damage to them is blocked from the first
            // playback step.
            s.lockActors(true);
            s.publish();
            message(user, "Reversal active");
            return true;
        }
        if (s != null) return true;
        int radius = selectedRadius(user);
        if (!enough(user, recordCost(radius))) return false;
        s = open(user, Kind.REVERSAL);
        if (s == null) return false;
        charge(user, recordCost(radius));
        message(user, "Reversal recording - 40 seconds, radius " + s.radius);
        return true;
    }

    /**
     * Ending playback early leaves the world at the last restored frame; close also hands back
     * each released entity's velocity from that frame.
     */
    public static void releaseReversal(LivingEntity user) {
        Session s = ACTIVE.get(new Key(user.getUUID(), Kind.REVERSAL));
        if (s != null && s.playing) {
            s.close();
            message(user, "Reversal released at the reached frame");
        }
    }

    /**
     * Closes every session owned by the user, over a copy because close removes entries from the
     * map.
     */
    public static void cancel(LivingEntity user) {
        for (Session session : List.copyOf(ACTIVE.values())) if (session.id.equals(user.getUUID()))
            session.close();
    }

    public static int sessions() { return ACTIVE.size(); }

    /**
     * Marks a tracked special arrow as consumed inside the area, which lets revive bring it back
     * and the born-entity pass refund it, even when it is not a pick-up arrow.
     */
    public static void projectileConsumed(SpecialArrow arrow) {
        if (applying()) return;
        for (Session session : ACTIVE.values()) if (session.level == arrow.level()
                && session.covers(arrow.blockPosition()) && session.objects.get(arrow.getUUID()) == arrow)
            session.consumedProjectiles.add(arrow.getUUID());
    }

    /**
     * Books a block destroyed without reported drops into every covering session, with an empty
     * drop list and no experience.
     */
    public static void destroyed(ServerLevel level, BlockPos pos, BlockState state) {
        if (applying()) return;
        for (Session session : List.copyOf(ACTIVE.values())) if (session.level == level && session.covers(pos))
            session.terrain.receipt(pos, state, List.of(), 0);
    }

    /**
     * Passes a state change without destruction to the terrain of each covering session, ignoring
     * changes made by a restore.
     */
    public static void changed(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        if (applying()) return;
        for (Session session : List.copyOf(ACTIVE.values()))
            if (session.level == level && session.covers(pos)) session.terrain.changed(pos, before, after);
    }

    /**
     * A captured moment. The tick is the session's sequence stamp, not game time, so it can be
     * compared directly with stamps stored in births.
     */
    record Frame(long tick, Map<UUID, TemporalActor> actors,
                 Map<UUID, ResourceLedger.Snapshot> inventories,
                 Map<BlockPos, ResourceLedger.Snapshot> containers,
                 Map<BlockPos, Optional<Component>> names,
                 Map<BlockPos, TemporalTerrain.Delta> terrain) {}

    /**
     * Items held for a restore: refund escrows are dropped at the centre when the restore or
     * session ends, other escrows only serve as donors for that restore.
     */
    private record Escrow(SimpleContainer inventory, boolean refund) {}

    /**
     * Identifies a chunk outside the main lease that a tracked entity has wandered into.
     */
    private record HeldChunk(ServerLevel level, ChunkPos pos) {}

    /**
     * The sessions watching a container whose contents are currently being spilled.
     */
    private record ContainerOutput(List<Session> sessions) {}

    private static final ThreadLocal<ContainerOutput> CONTAINER_OUTPUT = new ThreadLocal<>();

    /**
     * Runs a container-drop action; when a session watches exactly this container instance, the
     * item entities spawned meanwhile are tracked as documented drops by the join listener. The
     * previous value is put back so nested spills keep the outer context.
     */
    public static void containerDrops(Level level, BlockPos pos, Container container, Runnable action) {
        if (applying() || level.isClientSide()) {
            action.run();
            return;
        }
        List<Session> sessions = ACTIVE.values().stream()
                .filter(s -> s.level == level && s.containers.get(pos) == container)
                .toList();
        if (sessions.isEmpty()) {
            action.run();
            return;
        }
        ContainerOutput previous = CONTAINER_OUTPUT.get();
        CONTAINER_OUTPUT.set(new ContainerOutput(sessions));
        try {
            action.run();
        } finally {
            if (previous == null) CONTAINER_OUTPUT.remove();
            else CONTAINER_OUTPUT.set(previous);
        }
    }

    /**
     * True when an item entity is tracked by any session and the call is not from a restore or
     * from the client.
     */
    public static boolean watchesItem(ItemEntity item) {
        return !applying() && !item.level().isClientSide() && ACTIVE.values().stream()
                .anyMatch(s -> s.objects.containsKey(item.getUUID()));
    }

    /**
     * True when any session's death-drop watcher still follows this item.
     */
    public static boolean watchesDrop(ItemEntity item) {
        return !applying() && !item.level().isClientSide() && ACTIVE.values().stream()
                .anyMatch(s -> s.deathDrops.watches(item));
    }

    /**
     * Reports a removed death-drop item to every session; calls for items that are still in the
     * world are ignored.
     */
    public static void destroyedDrop(ItemEntity item, ItemStack physical) {
        if (applying() || !item.isRemoved() || item.level().isClientSide()) return;
        for (Session session : ACTIVE.values()) session.deathDrops.destroyed(item, physical);
    }

    /**
     * When two item stacks merge, each session's death-drop watcher updates the stacks it follows,
     * and a session tracking the absorbed item starts tracking the survivor. Capacity overflow
     * closes that session after telling its owner.
     */
    public static void mergedDrops(ItemEntity to, ItemStack beforeTo, ItemEntity from,
                                   ItemStack beforeFrom) {
        if (applying() || to.level().isClientSide()) return;
        for (Session session : List.copyOf(ACTIVE.values())) {
            session.deathDrops.merged(to, beforeTo, from, beforeFrom);
            if (session.objects.containsKey(from.getUUID())) {
                try {
                    session.track(to, true);
                } catch (IllegalStateException error) {
                    message(session.owner(), error.getMessage());
                    session.close();
                }
            }
        }
    }

    /** Drops and experience recorded for a tracked entity's death. */
    static final class DeathReceipt {
        /**
         * Copies of the stacks the entity dropped, taken when the drops event fired; revive takes
         * these back from donors before reviving it.
         */
        List<ItemStack> drops = List.of();
        /**
         * Experience reported by the experience-drop event; revive must reclaim this much before
         * reviving the entity.
         */
        int xp;
        /**
         * Set once the receipt has paid for a revival, or when a newer death replaces it, so one
         * death can never be redeemed twice.
         */
        boolean redeemed;
        /**
         * Set once orbs near a victim outside the area have been found and tracked, so orbs
         * searches around that victim only once.
         */
        boolean xpLocated;
    }

    /**
     * One history: it owns a chunk lease, tracks entities and containers, records frames, and
     * restores them. Its fields are only touched from the server thread through the static entry
     * points and listeners.
     */
    static final class Session implements AutoCloseable {
        final UUID id;
        final LivingEntity original;
        final Kind kind;
        final ServerLevel level;
        final BlockPos center;
        final int radius;
        final ChunkRetention.Lease lease;
        final long start;
        /**
         * Tracked entities by UUID in order of first tracking, capped at 512; the value is the
         * latest known instance.
         */
        final Map<UUID, Entity> objects = new LinkedHashMap<>();
        final Set<UUID> initial = new HashSet<>();
        /**
         * UUIDs of entities that first appeared during the session; restore removes them again
         * when rewinding to a frame before their birth stamp.
         */
        final Set<UUID> born = new HashSet<>();
        /**
         * Every UUID that existed when the session opened or has been tracked since, used to tell
         * births from entities that merely entered the area.
         */
        final Set<UUID> known = new HashSet<>();
        /**
         * Sequence stamp at which each born entity was first tracked.
         */
        final Map<UUID, Long> births = new HashMap<>();
        /**
         * Cached inventory endpoints per UUID, reused only while the tracked instance is
         * unchanged.
         */
        final Map<UUID, ResourceLedger.Endpoint> endpoints = new HashMap<>();
        /**
         * Per-player endpoints for the stack held on the cursor, created once per player by
         * donors.
         */
        final Map<UUID, ResourceLedger.Endpoint> cursors = new HashMap<>();
        /**
         * Watched container block entities by position; a container replaced by another instance
         * is no longer captured or used as a donor.
         */
        final Map<BlockPos, BlockEntity> containers = new HashMap<>();
        /**
         * Extra chunk leases for tracked entities outside the main lease, capped at 128 and
         * released on close.
         */
        final Map<HeldChunk, ChunkRetention.Lease> distant = new HashMap<>();
        final List<Escrow> escrows = new ArrayList<>();
        /**
         * Special arrows spent inside the area; a consumed arrow can be revived or refunded
         * without being paid for from the pool.
         */
        final Set<UUID> consumedProjectiles = new HashSet<>();
        /**
         * Arrows that could be picked up when first tracked; only these are paid for or refunded
         * as items.
         */
        final Set<UUID> physicalArrows = new HashSet<>();
        /**
         * Items already booked as block, container or death drops, so the join listener does not
         * book them again as loose terrain drops.
         */
        final Set<UUID> documentedDrops = new HashSet<>();
        /**
         * Death receipts by UUID for tracked non-player living entities.
         */
        final Map<UUID, DeathReceipt> deaths = new HashMap<>();
        /**
         * Each tracked player's total experience points when first tracked; only points gained
         * beyond this may be taken to pay for revivals.
         */
        final Map<UUID, Integer> xpBaseline = new HashMap<>();
        /**
         * Recorded frames; a loop keeps only the first, a reversal appends until
         * REVERSAL_MAX_FRAMES.
         */
        final List<Frame> frames = new ArrayList<>();
        final TemporalTerrain terrain;
        final TemporalDeathDrops deathDrops = new TemporalDeathDrops();
        final List<SimpleContainer> deathEscrows = new ArrayList<>();
        /**
         * Entities whose lock this session set, compared by identity so a respawned player
         * instance is tracked separately from the old one.
         */
        final Set<Entity> locked = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Token that identifies this session's stamina upkeep to StaminaAccounting.
         */
        final Object upkeep = new Object();
        String restoreDetails = "";
        /**
         * Donor endpoints for the restore in progress; null outside restore, so escrow only
         * extends it while a restore runs.
         */
        List<ResourceLedger.Endpoint> pool;
        boolean playing;
        boolean closed;
        /**
         * Index of the next frame to restore during playback; it goes down by one after each
         * restore.
         */
        int cursor;
        /**
         * Game time at which tick next does work.
         */
        long next;
        /**
         * Counter behind stamp, shared by frame ticks and birth stamps.
         */
        long sequence;
        long loopDeadline;
        /**
         * Running count of inventory slots stored in new snapshots, capped at 500000.
         */
        int snapshots;

        /**
         * The order matters: known must hold every UUID already in the world before observe runs,
         * or pre-existing entities would count as born; the terrain baseline must exist before its
         * positions are scanned for containers; the first frame is captured last, after everything
         * is tracked.
         */
        Session(LivingEntity owner, Kind kind, BlockPos center, int radius,
                ChunkRetention.Lease lease) {
            this.id = owner.getUUID();
            this.original = owner;
            this.level = (ServerLevel) owner.level();
            this.kind = kind;
            this.center = center;
            this.radius = radius;
            this.lease = lease;
            this.start = now();
            this.loopDeadline = start + LOOP_DURATION_TICKS;
            // The first recording tick happens one interval after opening, since the constructor
            // already captured frame 0.
            this.next = start + interval();
            for (ServerLevel world : level.getServer().getAllLevels())
                for (Entity actor : world.getAllEntities()) known.add(actor.getUUID());
            known.add(id);
            this.terrain = new TemporalTerrain(this);
            for (BlockPos pos : terrain.baseline.keySet()) watchContainer(pos);
            observe();
            initial.addAll(objects.keySet());
            frames.add(capture());
        }

        /**
         * Reversals act every tick; loops check upkeep and observe every 5 ticks.
         */
        int interval() { return kind == Kind.REVERSAL ? REVERSAL_FRAME_TICKS
                : 5; }
        /**
         * Uses the overworld's game time for every dimension, so deadlines measured in one level
         * stay consistent if an entity or the owner moves elsewhere.
         */
        long now() { return level.getServer().overworld().getGameTime(); }
        /**
         * Pre-increments, so the first stamp is 1.
         */
        long stamp() { return ++sequence; }
        /**
         * Follows the owner to a respawned instance when one can be found, otherwise falls back to
         * the instance that opened the session.
         */
        LivingEntity owner() {
            Entity current = find(level.getServer(), id, original);
            return current instanceof LivingEntity living ? living : original;
        }

        /**
         * A position counts when it lies in the sphere by block distance and inside a chunk of the
         * lease; with radius 20, a block 20 blocks away along one axis still counts, since 400 <=
         * 400.
         */
        boolean covers(BlockPos point) {
            return center.distSqr(point) <= radius * radius && lease.covers(level, point);
        }

        /**
         * Entities are measured from their exact position to the centre of the centre block, so
         * the sphere differs slightly from covers.
         */
        boolean contains(Entity actor) {
            return actor.level() == level
                    && actor.position().distanceToSqr(center.getCenter()) <= radius * radius;
        }

        /**
         * Null, peers and offline players are excluded; other entities are eligible regardless of
         * position.
         */
        boolean eligible(Entity actor) {
            return actor != null && !peer(actor, id)
                    && (!(actor instanceof ServerPlayer p) || online(p));
        }

        /**
         * Owner checks apply in every phase; during playback the time window no longer applies,
         * while recording a loop must be before its deadline and recording a reversal must be
         * under 800 ticks old.
         */
        boolean valid(boolean fatal) {
            return !closed && usable(owner(), kind, fatal) && (playing ? true
                    : kind == Kind.LOOP ? now() < loopDeadline
                    : now() - start < REVERSAL_RECORD_TICKS);
        }

        /**
         * Watches only container block entities of the base game's namespace, and skips loot
         * containers whose loot table has not been rolled yet, so unrolled loot is never
         * snapshotted or used as a donor.
         */
        void watchContainer(BlockPos pos) {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity instanceof Container && BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())
                    .getNamespace().equals("minecraft") && !(entity instanceof
                    RandomizableContainerBlockEntity random && random.getLootTable() != null))
                containers.put(pos.immutable(), entity);
        }

        /**
         * Builds the endpoint lazily and caches it; its accessibility check reads the live entity
         * each time, failing once it is ineligible or removed, and for non-player living entities
         * also once dead.
         */
        ResourceLedger.Endpoint endpoint(Entity actor) {
            ResourceLedger.Endpoint cached = endpoints.get(actor.getUUID());
            if (cached != null && objects.get(actor.getUUID()) == actor) return cached;
            ResourceLedger.Endpoint endpoint = TemporalInventory.entity(actor, () ->
                    eligible(actor) && !actor.isRemoved() && (!(actor instanceof LivingEntity living)
                            || actor instanceof ServerPlayer
                            || living.isAlive()));
            if (endpoint != null) endpoints.put(actor.getUUID(), endpoint);
            return endpoint;
        }

        /**
         * Starts or refreshes tracking of an entity; only living entities, items, projectiles,
         * primed TNT and experience orbs are kept, and adding beyond 512 throws
         * IllegalStateException, which callers turn into closing the session.
         */
        void track(Entity actor, boolean spawn) {
            if (!eligible(actor) || (!(actor instanceof LivingEntity) && !(actor instanceof ItemEntity)
                    && !(actor instanceof Projectile) && !(actor instanceof PrimedTnt)
                    && !(actor instanceof ExperienceOrb))) return;
            if (objects.size() >= 512 && !objects.containsKey(actor.getUUID()))
                throw new IllegalStateException("Temporal history capacity exceeded (512 actors)");
            // Pick-up state is read when tracked, so a later change does not remove an arrow from
            // this set.
            if (actor instanceof AbstractArrow arrow && arrow.pickup == AbstractArrow.Pickup.ALLOWED) physicalArrows.add(actor.getUUID());
            Entity previous = objects.put(actor.getUUID(), actor);
            // A new instance under the same UUID, such as a respawned player, makes the cached
            // endpoints stale.
            if (previous != actor) {
                endpoints.remove(actor.getUUID());
                cursors.remove(actor.getUUID());
            }
            // Only entities unseen since the session started count as born during it.
            if (spawn && !known.contains(actor.getUUID())) {
                born.add(actor.getUUID());
                births.put(actor.getUUID(), stamp());
            }
            known.add(actor.getUUID());
            // Entities tracked mid-playback are locked immediately so they match those locked when
            // playback began.
            if (playing) {
                actor.setData(LOCK, TemporalHistory.wantedLock(actor));
                locked.add(actor);
            }
            // Only the first baseline is kept, so experience gained later in the session stays
            // available for payXp.
            if (actor instanceof ServerPlayer player) xpBaseline.putIfAbsent(player.getUUID(), experience(player));
        }

        /**
         * Tracks the owner and everything inside the sphere, then refreshes every tracked entity
         * and leases the chunk of any that sit outside the main lease, so far entities stay loaded
         * for a later restore.
         */
        void observe() {
            track(owner(), false);
            for (Entity actor : level.getEntities((Entity) null, new AABB(center).inflate(radius + 1))) if (contains(actor))
                track(actor, false);
            for (Map.Entry<UUID, Entity> entry : List.copyOf(objects.entrySet())) {
                Entity actual = find(level.getServer(), entry.getKey(), entry.getValue());
                if (actual == null || !eligible(actual)) continue;
                track(actual, false);
                ServerLevel world = (ServerLevel) actual.level();
                ChunkPos pos = new ChunkPos(actual.blockPosition().getX() >> 4,
                        actual.blockPosition().getZ() >> 4);
                HeldChunk key = new HeldChunk(world, pos);
                // The key is checked first so an already held chunk never counts twice toward the
                // cap of 128.
                if (!distant.containsKey(key) && (world != level || !lease.covers(world, actual.blockPosition()))) {
                    // Throwing ends the session through the caller; a chunk that is not loaded is
                    // simply not held.
                    if (distant.size() >= 128)
                        throw new IllegalStateException("Temporal history crossed too many chunks");
                    ChunkRetention.retainLoaded(world, Set.of(pos)).ifPresent(t -> distant.put(key, t));
                }
            }
        }

        /**
         * Reuses the previous snapshot object when the slot count and every stack still match,
         * which keeps frame memory flat when inventories are idle.
         */
        ResourceLedger.Snapshot snapshot(Container container, ResourceLedger.Snapshot previous) {
            if (previous != null && previous.contents().size() == container.getContainerSize()) {
                boolean same = true;
                for (int i = 0; i < container.getContainerSize(); i++)
                    if (!ItemStack.matches(container.getItem(i), previous.contents().get(i))) {
                        same = false;
                        break;
                    }
                if (same) return previous;
            }
            // Each new snapshot adds its slot count: a 36-slot inventory changing every tick for
            // 800 frames adds 28800.
            snapshots += container.getContainerSize();
            if (snapshots > 500000) throw new IllegalStateException("Temporal inventory history capacity exceeded");
            return new ResourceLedger.Snapshot(container);
        }

        /**
         * Captures the tracked entities, their accessible inventories, watched containers,
         * container names and the terrain delta into one immutable frame.
         */
        Frame capture() {
            LinkedHashMap<UUID, TemporalActor> actors = new LinkedHashMap<>();
            LinkedHashMap<UUID, ResourceLedger.Snapshot> items = new LinkedHashMap<>();
            LinkedHashMap<BlockPos, ResourceLedger.Snapshot> storage = new LinkedHashMap<>();
            HashMap<BlockPos, Optional<Component>> names = new HashMap<>();
            // Snapshots are compared against the previous frame so unchanged inventories share the
            // stored object.
            Frame previous = frames.isEmpty() ? null : frames.getLast();
            for (Map.Entry<UUID, Entity> entry : objects.entrySet()) {
                Entity actor = find(level.getServer(), entry.getKey(), entry.getValue());
                // Ineligible or missing entities are left out of this frame, so restoring it will
                // not bring them back.
                if (!eligible(actor)) continue;
                actors.put(entry.getKey(), TemporalActor.capture(actor));
                ResourceLedger.Endpoint endpoint = endpoint(actor);
                if (endpoint != null && endpoint.accessible().getAsBoolean()) items.put(entry.getKey(),
                        snapshot(endpoint.container(), previous == null ? null : previous.inventories.get(entry.getKey())));
            }
            for (Map.Entry<BlockPos, BlockEntity> entry : containers.entrySet()) {
                BlockEntity tile = level.getBlockEntity(entry.getKey());
                // Positions whose block entity was replaced or removed are skipped, so a new
                // container placed there is not confused with the watched one.
                if (tile != entry.getValue() || !(tile instanceof Container container) || tile.isRemoved()) continue;
                storage.put(entry.getKey(), snapshot(container, previous == null ? null :
                        previous.containers.get(entry.getKey())));
                if (tile instanceof BaseContainerBlockEntity named)
                    names.put(entry.getKey(), Optional.ofNullable(named.getCustomName()));
            }
            // The frame stamp is taken after the entity pass, so a birth stamped during that pass
            // is still earlier than the frame.
            return new Frame(stamp(), Map.copyOf(actors), Map.copyOf(items), Map.copyOf(storage),
                    Map.copyOf(names), terrain.frame());
        }

        /**
         * Lists every place a restore may take items from: tracked inventories, each tracked
         * player's ender chest, cursor stack and open crafting or block containers, the watched
         * containers, and current escrows. Each endpoint carries a check that is evaluated when it
         * is used.
         */
        List<ResourceLedger.Endpoint> donors() {
            ArrayList<ResourceLedger.Endpoint> result = new ArrayList<>();
            for (Map.Entry<UUID, Entity> entry : objects.entrySet()) {
                Entity actor = find(level.getServer(), entry.getKey(), entry.getValue());
                if (!eligible(actor)) continue;
                ResourceLedger.Endpoint endpoint = endpoint(actor);
                if (endpoint != null && endpoint.accessible().getAsBoolean()) result.add(endpoint);
                if (actor instanceof ServerPlayer player) {
                    result.add(new ResourceLedger.Endpoint(player.getEnderChestInventory(),
                            () -> online(player) && !peer(player, id)));
                    // The cursor view has a single slot backed by the open menu's carried stack.
                    result.add(cursors.computeIfAbsent(player.getUUID(), k ->
                            new ResourceLedger.Endpoint(new TemporalInventory.View(1,
                                    i -> player.containerMenu.getCarried(),
                                    (i, stack) -> player.containerMenu.setCarried(stack)),
                                    () -> online(player) && !peer(player, id))));
                    // The player's own inventory is seeded into the identity set so menu slots
                    // that point to it are not added a second time.
                    Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                    seen.add(player.getInventory());
                    for (Slot slot : player.containerMenu.slots) if (seen.add(slot.container)
                            && (slot.container instanceof CraftingContainer || slot.container instanceof BlockEntity)) {
                        Container c = slot.container;
                        result.add(new ResourceLedger.Endpoint(c,
                                () -> online(player) && player.containerMenu.stillValid(player)
                                        && !peer(player, id)));
                    }
                }
            }
            // Watched containers remain donors only while the chunk is loaded and the same block
            // entity still occupies the position.
            for (Map.Entry<BlockPos, BlockEntity> entry : containers.entrySet()) {
                BlockPos pos = entry.getKey();
                BlockEntity tile = entry.getValue();
                if (tile instanceof Container c) result.add(new ResourceLedger.Endpoint(c,
                        () -> !tile.isRemoved() && level.hasChunkAt(pos) && level.getBlockEntity(pos) == tile));
            }
            // Escrowed items stay available to the restore until the session closes.
            for (Escrow escrow : escrows) result.add(new ResourceLedger.Endpoint(escrow.inventory, () -> !closed));
            return result;
        }

        /**
         * Adding to the live pool lets items reclaimed earlier in a restore serve later demands in
         * the same restore.
         */
        void escrow(SimpleContainer inventory, boolean refund) {
            escrows.add(new Escrow(inventory, refund));
            if (pool != null) pool.add(new ResourceLedger.Endpoint(inventory, () -> !closed));
        }

        /**
         * Collects tracked live orbs, then, for each unpaid death with experience and no located
         * orbs whose victim is outside the sphere in a loaded chunk, the orbs within 4 blocks of
         * the victim, tracking them as born. The identity set prevents counting an orb twice.
         */
        List<ExperienceOrb> orbs() {
            ArrayList<ExperienceOrb> result = new ArrayList<>();
            Set<ExperienceOrb> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Map.Entry<UUID, Entity> entry : objects.entrySet()) {
                Entity e = find(level.getServer(), entry.getKey(), entry.getValue());
                if (e instanceof ExperienceOrb orb && !orb.isRemoved() && seen.add(orb)) result.add(orb);
            }
            for (Map.Entry<UUID, DeathReceipt> entry : deaths.entrySet()) if (!entry.getValue().redeemed
                    && !entry.getValue().xpLocated && entry.getValue().xp > 0) {
                Entity victim = objects.get(entry.getKey());
                if (victim == null || contains(victim) || !(victim.level() instanceof ServerLevel world)
                        || !world.hasChunkAt(victim.blockPosition())) continue;
                for (ExperienceOrb orb : world.getEntitiesOfClass(ExperienceOrb.class,
                        victim.getBoundingBox().inflate(4.0))) if (!orb.isRemoved() && seen.add(orb)) {
                    result.add(orb);
                    track(orb, true);
                    entry.getValue().xpLocated = true;
                }
            }
            return result;
        }

        /**
         * Sums orb value times merged count plus, for each eligible player, points gained above
         * the baseline; the long total is clamped to the largest int.
         */
        int xpAvailable() {
            long total = 0;
            for (ExperienceOrb orb : orbs()) total += (long) orb.getValue() * ((HistoryOrbAccess) orb).fenvilia$count();
            for (Map.Entry<UUID, Integer> entry : xpBaseline.entrySet()) {
                Entity actor = find(level.getServer(), entry.getKey(), objects.get(entry.getKey()));
                if (actor instanceof ServerPlayer p && eligible(p))
                    total += Math.max(0, experience(p) - entry.getValue());
            }
            return (int) Math.min(Integer.MAX_VALUE, total);
        }

        boolean canPayXp(int count) { return count <= xpAvailable(); }

        /**
         * Spends orbs first: needing 7 from an orb worth 10 discards it and spawns a tracked orb
         * worth 3. Any remainder is then removed from players' gained points, never below their
         * baseline.
         */
        void payXp(int count) {
            int left = count;
            for (ExperienceOrb orb : orbs()) {
                if (left == 0) break;
                int amount = orb.getValue() * ((HistoryOrbAccess) orb).fenvilia$count();
                int n = Math.min(left, amount);
                left -= n;
                orb.discard();
                if (amount > n) {
                    ExperienceOrb remainder = new ExperienceOrb((ServerLevel) orb.level(),
                            orb.getX(), orb.getY(), orb.getZ(), amount - n);
                    orb.level().addFreshEntity(remainder);
                    track(remainder, false);
                }
            }
            for (Map.Entry<UUID, Integer> entry : xpBaseline.entrySet())
                if (left > 0) {
                    Entity actor = find(level.getServer(), entry.getKey(), objects.get(entry.getKey()));
                    if (actor instanceof ServerPlayer p && eligible(p)) {
                        int n = Math.min(left, Math.max(0, experience(p) - entry.getValue()));
                        p.giveExperiencePoints(-n);
                        left -= n;
                    }
                }
        }

        /**
         * Returns a live instance for the frame state or null if it cannot be brought back without
         * unpaid resources. Dead tracked players are respawned; other dead or removed entities
         * must pay back what their loss produced.
         */
        Entity revive(TemporalActor state) {
            Entity actor = find(level.getServer(), state.id(), objects.get(state.id()));
            if (actor instanceof ServerPlayer player && eligible(player)) {
                if (!player.isAlive()) {
                    ServerPlayer replacement = level.getServer().getPlayerList()
                            .respawn(player, false, Entity.RemovalReason.KILLED);
                    replacement.connection.player = replacement;
                    return replacement;
                }
                return player;
            }
            if (actor != null && actor.isAlive()) return actor;
            actor = objects.get(state.id());
            if (actor == null || peer(actor, id)) return null;
            // Arrows removed for good come back only when they were consumed inside the area or
            // when one pick-up item can be reclaimed from the pool.
            if (actor instanceof AbstractArrow arrow && actor.isRemoved()) {
                if (actor.getRemovalReason() == null || !actor.getRemovalReason().shouldDestroy()) return null;
                boolean burned = consumedProjectiles.contains(state.id());
                SimpleContainer paid = null;
                if (!burned && (!physicalArrows.contains(state.id()) || (paid = TemporalResources.take(pool,
                        List.of(arrow.getPickupItemStackOrigin().copyWithCount(1)))) == null)) return null;
                actor.revive();
                // If the arrow cannot re-enter the world, the paid item is escrowed as a refund so
                // it is dropped rather than lost.
                if (!state.level().addFreshEntity(actor)) {
                    actor.discard();
                    if (paid != null) escrow(paid, true);
                    return null;
                }
                consumedProjectiles.remove(state.id());
                endpoints.remove(state.id());
                track(actor, false);
                return actor;
            }
            // Removed entities other than item entities come back only if they were killed.
            if (actor.isRemoved() && actor.getRemovalReason() != Entity.RemovalReason.KILLED
                    && !(actor instanceof ItemEntity))
                return null;
            if (actor instanceof LivingEntity living) {
                DeathReceipt receipt = deaths.get(state.id());
                // A living entity needs an unredeemed receipt whose experience can be paid and
                // whose drops can all be reclaimed; the experience is paid only after the drops
                // are secured.
                if (receipt == null || receipt.redeemed || !canPayXp(receipt.xp)) return null;
                SimpleContainer reclaimed = TemporalResources.take(pool, receipt.drops);
                if (reclaimed == null) return null;
                payXp(receipt.xp);
                receipt.redeemed = true;
                // Equipment is emptied so the restored inventory comes from the reclaimed drops in
                // deathEscrows instead of duplicating them.
                TemporalInventory.clearEquipment(living);
                // Health is kept above zero even if the recorded value is zero, so the entity
                // counts as alive.
                living.setHealth(Math.max(0.01F, state.health()));
                living.deathTime = 0;
                deathEscrows.add(reclaimed);
            } else if (actor instanceof ItemEntity item) {
                // The item is emptied here; its stack comes back through the frame's inventory
                // demand, and items still empty at the end of restore are discarded.
                item.setItem(ItemStack.EMPTY);
            } else return null;
            if (actor.isRemoved()) {
                if (actor.getRemovalReason() != Entity.RemovalReason.KILLED && !(actor instanceof ItemEntity)) return null;
                actor.revive();
                state.level().addFreshEntity(actor);
            }
            endpoints.remove(state.id());
            track(actor, false);
            return actor;
        }

        /**
         * Applies one frame: runs under APPLYING, restores entities, refunds arrows born after the
         * frame, restores terrain, then settles all inventories in one batch, names, and finally
         * removes born entities and empty items. Returns the number of skipped entities, terrain
         * changes and failed batches.
         */
        int restore(int index, boolean reversal) {
            Frame frame = frames.get(index);
            int skipped = 0;
            int actorsSkipped = 0;
            int inventorySkipped = 0;
            TemporalTerrain.Result terrainResult = null;
            // The previous flag value is put back so a restore nested inside another APPLYING
            // section does not clear it early.
            boolean old = APPLYING.get();
            APPLYING.set(true);
            try {
                // Observing first picks up entities that entered the area since the last tick, so
                // they can serve as donors or be removed.
                observe();
                pool = donors();
                for (TemporalActor state : frame.actors.values()) {
                    if (!state.alive()) continue;
                    Entity existing = find(level.getServer(), state.id(), objects.get(state.id()));
                    // Entities that exist but are now ineligible, such as a peer or an offline
                    // player, are left as they are and not counted as skipped.
                    if (existing != null && !eligible(existing)) continue;
                    Entity actor = revive(state);
                    if (actor == null) {
                        skipped++;
                        actorsSkipped++;
                        continue;
                    }
                    // The second argument is false only for the owner during a reversal, and true
                    // for everything else.
                    Entity restored = state.apply(actor, !reversal || !state.id().equals(id));
                    track(restored, false);
                }
                // Reclaimed death drops become plain escrows so the inventory batch below can draw
                // on them.
                for (SimpleContainer inventory : deathEscrows) escrow(inventory, false);
                deathEscrows.clear();
                // Arrows born after this frame and not present in it are handed back as one item
                // each if they were physical and their shooter is tracked and eligible, then
                // removed.
                for (UUID uuid : born) if (!frame.actors.containsKey(uuid)
                        && frame.tick() < births.getOrDefault(uuid, Long.MAX_VALUE)) {
                    Entity actor = find(level.getServer(), uuid, objects.get(uuid));
                    if (actor == null) actor = objects.get(uuid);
                    if (actor instanceof AbstractArrow arrow && physicalArrows.contains(uuid)
                            && arrow.getOwner() != null && objects.containsKey(arrow.getOwner().getUUID())
                            && eligible(arrow.getOwner())) {
                        boolean physical = !arrow.isRemoved() && (arrow.pickup == AbstractArrow.Pickup.ALLOWED
                                || arrow instanceof SpecialArrow special && !special.spent());
                        // A non-physical arrow is refunded only if it was recorded as consumed;
                        // remove returns false otherwise.
                        if (!physical && !consumedProjectiles.remove(uuid)) continue;
                        consumedProjectiles.remove(uuid);
                        escrow(new SimpleContainer(arrow.getPickupItemStackOrigin().copyWithCount(1)), true);
                        arrow.discard();
                    }
                }
                // The pool is rebuilt because revivals and refunds changed entities and escrows.
                pool = donors();
                // Terrain restores first, so items it takes from donors are no longer available to
                // inventories.
                terrainResult = terrain.restore(index, pool);
                skipped += terrainResult.total();
                // Demands are gathered for every live tracked inventory and every container in the
                // frame, and settled together so one missing item does not leave some inventories
                // restored and others not.
                List<TemporalResources.Demand> demands = new ArrayList<>();
                for (Map.Entry<UUID, ResourceLedger.Snapshot> entry : frame.inventories.entrySet()) {
                    Entity actor = find(level.getServer(), entry.getKey(), objects.get(entry.getKey()));
                    if (!eligible(actor) || actor.isRemoved()) continue;
                    ResourceLedger.Endpoint endpoint = endpoint(actor);
                    if (endpoint != null) demands.add(new TemporalResources.Demand(endpoint, entry.getValue()));
                }
                for (Map.Entry<BlockPos, ResourceLedger.Snapshot> entry : frame.containers.entrySet()) {
                    BlockEntity tile = level.getBlockEntity(entry.getKey());
                    if (tile instanceof Container container && !tile.isRemoved())
                        demands.add(new TemporalResources.Demand(new ResourceLedger.Endpoint(container,
                                () -> level.getBlockEntity(entry.getKey()) == tile && !tile.isRemoved()),
                                entry.getValue()));
                }
                // A fresh donor list gives the batch the current state after terrain restore.
                TemporalResources.Batch batch = new TemporalResources.Batch(donors());
                batch.restore(demands);
                // A failed commit counts as one skipped transaction; on success, any surplus the
                // batch could not place becomes a refund escrow.
                if (!batch.commit()) {
                    skipped++;
                    inventorySkipped++;
                } else if (batch.overflow != null) escrow(batch.overflow, true);
                // Restores each container's custom name, clearing it when the frame had none, and
                // marks it changed so the change is saved.
                for (Map.Entry<BlockPos, Optional<Component>> entry : frame.names.entrySet())
                    if (level.getBlockEntity(entry.getKey()) instanceof BaseContainerBlockEntity named) {
                        ((HistoryContainerAccess) named).fenvilia$name(entry.getValue().orElse(null));
                        named.setChanged();
                    }
                // Entities born during the session and absent from this frame are removed, except
                // players.
                for (UUID uuid : born) if (!frame.actors.containsKey(uuid)) {
                    Entity actor = find(level.getServer(), uuid, objects.get(uuid));
                    if (actor != null && eligible(actor) && !(actor instanceof ServerPlayer)) actor.discard();
                }
                for (Entity actor : objects.values()) if (actor instanceof ItemEntity item && !item.isRemoved()
                        && item.getItem().isEmpty()) item.discard();
                // Refund escrows are emptied onto the ground at the centre; non-refund escrows
                // were only donors for this restore and are dropped from the list with them.
                for (Escrow escrow : escrows) if (escrow.refund) for (int i = 0; i < escrow.inventory.getContainerSize(); i++) {
                    ItemStack stack = escrow.inventory.removeItemNoUpdate(i);
                    if (!stack.isEmpty()) Block.popResource(level, center, stack);
                }
                escrows.clear();
                pool = null;
            } finally {
                APPLYING.set(old);
            }
            // Summarises skipped terrain, entities and inventory transactions for the owner's
            // message, or leaves it empty when nothing was skipped.
            List<String> details = new ArrayList<>();
            if (terrainResult != null && terrainResult.total() > 0) details.add(terrainResult.description());
            if (actorsSkipped > 0) details.add(actorsSkipped + " entities skipped");
            if (inventorySkipped > 0) details.add(inventorySkipped + " inventory transactions skipped");
            restoreDetails = details.isEmpty() ? "" : " - " + String.join("; ", details);
            return skipped;
        }

        /**
         * Disabling recomputes each locked entity's level instead of clearing it, so an entity
         * still held by another playing session stays locked.
         */
        void lockActors(boolean enabled) {
            if (!enabled) {
                for (Entity actor : locked) if (actor.hasData(LOCK))
                    actor.setData(LOCK, TemporalHistory.wantedLock(actor));
                locked.clear();
                return;
            }
            for (Map.Entry<UUID, Entity> entry : objects.entrySet()) {
                Entity actor = find(level.getServer(), entry.getKey(), entry.getValue());
                if (eligible(actor)) {
                    actor.setData(LOCK, TemporalHistory.wantedLock(actor));
                    locked.add(actor);
                }
            }
        }

        /**
         * Of the owner's sessions, shows the one ranked highest: playing 3, reversal 2, loop 1.
         * The frame count shows the cursor plus one during playback, and remaining ticks use the
         * loop deadline or the recording window.
         */
        void publish() {
            LivingEntity owner = owner();
            Session displayed = this;
            // A loop and a recording reversal together publish the reversal's data, since 2 beats
            // 1.
            for (Session other : ACTIVE.values()) if (other.id.equals(id))
                if ((other.playing ? 3 : other.kind == Kind.REVERSAL ? 2 : 1) >
                        (displayed.playing ? 3 : displayed.kind == Kind.REVERSAL ? 2 : 1))
                    displayed = other;
            PlayerAttachments.set(owner, PREFIX + "history_phase", displayed.playing ? 3
                    : displayed.kind == Kind.LOOP ? 1 : 2);
            PlayerAttachments.set(owner, PREFIX + "history_radius", displayed.radius);
            PlayerAttachments.set(owner, PREFIX + "history_frames", displayed.playing
                    ? displayed.cursor + 1 : displayed.frames.size());
            PlayerAttachments.set(owner, PREFIX + "history_remaining", (int) Math.max(0,
                    displayed.kind == Kind.LOOP ? displayed.loopDeadline - displayed.now()
                            : REVERSAL_RECORD_TICKS - (displayed.now() - displayed.start)));
        }

        /**
         * Closes sessions that are no longer valid on any tick, but only does work once next is
         * reached.
         */
        void tick() {
            if (!valid(false)) { close(); return; }
            if (now() < next) return;
            next = now() + interval();
            if (playing) {
                if (!StaminaAccounting.sustain(owner(), upkeep, 10, 20, PREFIX + "progression")) {
                    close();
                    return;
                }
                // Restores the frame at the cursor, then relocks because revived or respawned
                // instances need the lock too.
                restore(Math.max(0, cursor), true);
                lockActors(true);
                // The cursor is compared before decrementing: after frame 0 is restored it reads
                // 0, so playback ends and close sees a cursor of -1.
                if (cursor-- <= 0) {
                    if (!restoreDetails.isEmpty()) TemporalHistory.message(owner(), "Reversal finished" + restoreDetails);
                    close();
                    return;
                }
            } else {
                // Loop upkeep renews stamina upkeep every 5 ticks; failure or stamina below zero
                // ends the loop.
                if (kind == Kind.LOOP && (!StaminaAccounting.sustain(owner(), upkeep,
                        loopUpkeep(radius), 20, PREFIX + "progression") || !enough(owner(), 1))) {
                    TemporalHistory.message(owner(), "Time Loop ended: insufficient stamina");
                    close();
                    return;
                }
                observe();
                // Recording keeps observing after the frame cap so entities entering later are
                // still tracked.
                if (kind == Kind.REVERSAL && frames.size() < REVERSAL_MAX_FRAMES) frames.add(capture());
            }
            publish();
        }

        /**
         * Safe to call repeatedly; only the first call releases leases, unlocks, refunds and
         * republishes.
         */
        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // Removing with the value leaves a replacement session under the same key in place.
            ACTIVE.remove(new Key(id, kind), this);
            lease.close();
            distant.values().forEach(ChunkRetention.Lease::close);
            if (playing) {
                // The last restored frame is cursor plus one, clamped into range: after restoring
                // frame 2 the cursor reads 1, giving frame 2.
                int reached = Math.clamp(cursor + 1, 0, frames.size() - 1);
                Frame frame = frames.get(reached);
                // Entities that no longer hold any lock, except the owner, get back the velocity
                // they had in that frame.
                for (Entity actor : locked) if (!actor.getUUID().equals(id) && eligible(actor)
                        && wantedLock(actor) == 0) {
                    TemporalActor state = frame.actors.get(actor.getUUID());
                    if (state != null && !actor.isRemoved()) DirectedMotionAbility.motion(actor, state.velocity());
                }
            }
            // Unlocking happens after the velocity pass so wantedLock above still sees locks from
            // other sessions.
            lockActors(false);
            StaminaAccounting.endSustain(upkeep);
            // Refund drops run under APPLYING so the spawned items are not tracked again by
            // sessions that are still open.
            if (escrows.stream().anyMatch(e -> e.refund && !e.inventory.isEmpty())) {
                boolean old = APPLYING.get();
                APPLYING.set(true);
                try {
                    for (Escrow escrow : escrows) if (escrow.refund)
                        for (int i = 0; i < escrow.inventory.getContainerSize(); i++)
                            Block.popResource(level, center, escrow.inventory.removeItemNoUpdate(i));
                } finally { APPLYING.set(old); }
            }
            escrows.clear();
            // Another session of the same owner takes over the display; otherwise the phase resets
            // to 0.
            Optional<Session> remaining = ACTIVE.values().stream().filter(s -> s.id.equals(id)).findFirst();
            if (remaining.isPresent()) remaining.get().publish();
            else PlayerAttachments.set(owner(), PREFIX + "history_phase", 0);
        }
    }

    /**
     * Converts the player's level and progress to total experience points with the standard level
     * curve: level 10 gives 160 points, level 20 gives 550, plus the progress share of the next
     * level.
     */
    private static int experience(ServerPlayer p) {
        long l = p.experienceLevel;
        double base = l <= 16 ? l * l + 6 * l : l <= 31 ? 2.5D * l * l - 40.5D * l + 360D
                : 4.5D * l * l - 162.5D * l + 2220D;
        return (int) Math.min(Integer.MAX_VALUE, base + Math.round(p.experienceProgress
                * p.getXpNeededForNextLevel()));
    }

    /**
     * Registers the lock attachment on the mod bus and every game listener on the NeoForge bus;
     * must run once during mod setup.
     */
    public static void register(IEventBus bus) {
        DATA.register(bus);
        // Entities locked by another owner's playback take no damage; at highest priority the
        // cancel happens before other handlers see the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent e) -> {
            if (!applying() && lock(e.getEntity()) >= 2) e.setCanceled(true);
        });
        // Ticks each session of this server; an unexpected runtime error closes that session and
        // tells its owner instead of affecting the others.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            for (Session s : List.copyOf(ACTIVE.values())) if (s.level.getServer() == e.getServer())
                try { s.tick(); } catch (RuntimeException error) {
                    LOGGER.error("Temporal history cancelled safely", error);
                    message(s.owner(), "Temporal history cancelled: " + error.getMessage());
                    s.close();
                }
        });
        // Runs last so canceled spawns are ignored, and skips entities loaded from disk so only
        // new spawns can be born.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (EntityJoinLevelEvent e) -> {
            if (applying()) return;
            if (e.isCanceled() || e.getLevel().isClientSide() || e.loadedFromDisk()) return;
            // Items spilled from a watched container are documented drops of the sessions watching
            // it.
            ContainerOutput output = CONTAINER_OUTPUT.get();
            if (output != null && e.getEntity() instanceof ItemEntity item)
                for (Session session : output.sessions) if (!session.closed) {
                    try {
                        session.documentedDrops.add(item.getUUID());
                        session.track(item, true);
                    } catch (IllegalStateException error) {
                        message(session.owner(), error.getMessage());
                        session.close();
                    }
                }
            // Orbs spawned while an explosion capture is open in the same level add to that
            // block's experience.
            ExplosionCapture explosion = EXPLOSION_BLOCK.get();
            if (explosion != null && e.getEntity() instanceof ExperienceOrb orb && orb.level() == explosion.level)
                explosion.xp += orb.getValue() * ((HistoryOrbAccess) orb).fenvilia$count();
            // Tracks any spawn inside a session or re-joining with a tracked UUID; ownerless loose
            // items in the area not documented elsewhere are booked as terrain drops with no known
            // block state, except during an explosion batch.
            for (Session s : List.copyOf(ACTIVE.values())) if (s.contains(e.getEntity()) || s.objects.containsKey(e.getEntity().getUUID()))
                try {
                    s.track(e.getEntity(), true);
                    if (EXPLOSION_BATCH.get() == 0 && e.getEntity() instanceof ItemEntity item
                            && item.getOwner() == null && !s.documentedDrops.contains(item.getUUID())
                            && s.level == item.level() && s.covers(item.blockPosition()))
                        s.terrain.receipt(item.blockPosition(), null, List.of(item.getItem()), 0);
                } catch (IllegalStateException error) {
                    message(s.owner(), error.getMessage());
                    s.close();
                }
        });
        // Placed blocks are recorded so terrain can tell placements from other changes.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (BlockEvent.EntityPlaceEvent e) -> {
            if (applying() || e.isCanceled()) return;
            for (Session s : ACTIVE.values()) if (s.level == e.getLevel() && s.covers(e.getPos()))
                s.terrain.placed.add(e.getPos().immutable());
        });
        // Tracks each drop of a broken block in a covering session and books the block with its
        // drops and experience.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (BlockDropsEvent e) -> {
            if (applying() || e.isCanceled()) return;
            for (Session s : List.copyOf(ACTIVE.values())) if (s.level == e.getLevel() && s.covers(e.getPos()))
                try {
                    for (ItemEntity drop : e.getDrops()) {
                        s.documentedDrops.add(drop.getUUID());
                        s.track(drop, true);
                    }
                    s.terrain.receipt(e.getPos(), e.getState(), e.getDrops().stream().map(ItemEntity::getItem)
                            .toList(), e.getDroppedExperience());
                } catch (IllegalStateException error) {
                    message(s.owner(), error.getMessage());
                    s.close();
                }
        });
        // A new death replaces any earlier receipt and marks the earlier one redeemed, so a
        // revival pays for the latest death only.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDeathEvent e) -> {
            if (applying() || e.isCanceled() || e.getEntity() instanceof ServerPlayer) return;
            for (Session s : ACTIVE.values()) if (s.objects.containsKey(e.getEntity().getUUID())) {
                DeathReceipt old = s.deaths.put(e.getEntity().getUUID(), new DeathReceipt());
                if (old != null) old.redeemed = true;
            }
        });
        // Fills the receipt with copies of the drops and hands each drop to the death-drop
        // watcher, resetting redeemed so the new drops can pay for a revival.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDropsEvent e) -> {
            if (applying() || e.isCanceled() || e.getEntity() instanceof ServerPlayer) return;
            for (Session s : List.copyOf(ACTIVE.values())) if (s.objects.containsKey(e.getEntity().getUUID()))
                try {
                    DeathReceipt r = s.deaths.computeIfAbsent(e.getEntity().getUUID(), k -> new DeathReceipt());
                    r.drops = new ArrayList<>();
                    r.redeemed = false;
                    for (ItemEntity drop : e.getDrops()) {
                        ItemStack demand = drop.getItem().copy();
                        r.drops.add(demand);
                        s.deathDrops.watch(r, drop, demand);
                        s.documentedDrops.add(drop.getUUID());
                        s.track(drop, true);
                    }
                } catch (IllegalStateException error) {
                    message(s.owner(), error.getMessage());
                    s.close();
                }
        });
        // Records the entity's dropped experience on its receipt, creating the receipt if the
        // death listener has not.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                (LivingExperienceDropEvent e) -> {
                    if (applying()) return;
                    for (Session s : ACTIVE.values())
                        if (s.objects.containsKey(e.getEntity().getUUID()))
                            s.deaths.computeIfAbsent(e.getEntity().getUUID(), k -> new DeathReceipt())
                                    .xp = e.getDroppedExperience();
                });
        // Runs before the receipt listeners; if it cancels the death, they see a canceled event
        // and record nothing.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (LivingDeathEvent e) -> {
            if (e.isCanceled() || applying()) return;
            LivingEntity user = e.getEntity();
            Session s = ACTIVE.get(new Key(user.getUUID(), Kind.LOOP));
            if (s == null || !s.valid(true) || !enough(user, returnCost(s.radius))) return;
            // The owner is made alive again before the return so revive keeps the same player
            // instead of respawning it; health goes back to zero if the return fails, and the
            // death proceeds.
            user.setHealth(0.01f);
            if (returnLoop(user)) {
                e.setCanceled(true);
                Session reversal = ACTIVE.get(new Key(user.getUUID(), Kind.REVERSAL));
                if (reversal != null) reversal.close();
            } else user.setHealth(0.0f);
        });
        // Marks the player offline before closing their sessions, so closing treats them as
        // absent.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            OFFLINE.add(e.getEntity().getUUID());
            for (Session s : List.copyOf(ACTIVE.values())) if (s.id.equals(e.getEntity().getUUID()))
                s.close();
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) ->
                OFFLINE.remove(e.getEntity().getUUID()));
        // Closes this server's sessions, releasing their leases, and forgets offline players.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            for (Session s : List.copyOf(ACTIVE.values())) if (s.level.getServer() == e.getServer()) s.close();
            OFFLINE.clear();
        });
    }

    private TemporalHistory() {}
}
