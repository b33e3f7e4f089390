/*
 * Runs a black hole fixed at one point. Each tick it pulls nearby entities toward the centre,
 * hurts living ones near the core and deletes items and projectiles that reach it. It also removes
 * blocks in a sweep around the centre, showing some of them as display entities that drift inward
 * until they are consumed. The tier is clamped to 0..5 and picks values from the parallel per-tier
 * tables. Chunk leases keep the core area loaded, and for non-mob users also the full radius.
 * Cargo still in flight when the field closes moves to the shared static FALLING list, where the
 * listener from register() drops it under gravity and then puts its block back.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.power.PowerUtil;

public final class BlackHoleField implements AutoCloseable {

    /**
     * Parallel tables indexed by the clamped tier, so each needs six entries in tier order 0..5.
     */
    public static final int[] COST = {50, 150, 300, 500, 750, 1000};
    public static final int[] DAMAGE = {8, 12, 16, 20, 25, 30};
    public static final int[] RADIUS = {5, 20, 35, 50, 65, 80};
    public static final int[] REMOVALS = {4, 12, 24, 40, 64, 96};
    public static final int[] SCANS = {384, 640, 1024, 1536, 2048, 2560};
    public static final float[] HARDNESS = {3f, 6f, 10f, 20f, 40f, 100f};
    public static final double[] DIAMETER = {0.2, 0.4, 0.8, 1.4, 2.2, 3.0};
    /**
     * Shared by every field on every server, so both listeners filter entries by server. It holds
     * cargo handed over by closed fields.
     */
    private static final List<Cargo> FALLING = new ArrayList<>();
    private final LivingEntity user;
    private final ServerLevel level;
    public final Vec3 center;
    private final List<Cargo> cargo = new ArrayList<>();
    /**
     * Game tick at which each entity UUID was last damaged, used to enforce a 10-tick gap between
     * hits.
     */
    private final Map<UUID, Long> hits = new HashMap<>();
    /**
     * Starts at -1 so the first tick always counts as a tier change and runs loadRadius.
     */
    private int lastTier = -1;
    private boolean closed;
    /**
     * Core lease covering chunks within 3 blocks of the centre. Block work waits until it is
     * ready.
     */
    private ChunkRetention.Lease lease;
    /**
     * The outer-chunk request still loading; only one outer chunk is requested at a time.
     */
    private ChunkRetention.Lease inFlight;
    /**
     * The outer sweep walks the full radius and the near sweep radius 3. Both restart on a tier
     * change.
     */
    private final RadialSweep sweep = new RadialSweep(), nearSweep = new RadialSweep();
    private final Map<ChunkPos, ChunkRetention.Lease> outerLeases = new HashMap<>();
    private final ArrayDeque<ChunkPos> pendingChunks = new ArrayDeque<>();

    public BlackHoleField(LivingEntity user, Vec3 center) {
        this.user = user;
        this.level = (ServerLevel) user.level();
        this.center = center;
        level.playSound(null, center.x, center.y, center.z, SoundEvent.createVariableRangeEvent(Identifier.parse("fenvilia:black_hole_start")), SoundSource.PLAYERS, 4f, .5f);
    }

    public LivingEntity owner() {
        return user;
    }

    /**
     * Becomes false once closed or when the owner is in a different level than the one captured at
     * construction.
     */
    public boolean valid() {
        return !closed && user.level() == level;
    }

    /**
     * Living entities holding the SpaceTimeTeleportation power are never pulled, damaged or
     * deleted.
     */
    public static boolean immune(Entity entity) {
        return entity instanceof LivingEntity living && PowerUtil.getPowerHandler(living).getPowerInstance(SpaceTimeTeleportation.POWER) != null;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> {
            var iterator = FALLING.iterator();
            while (iterator.hasNext()) {
                var cargo = iterator.next();
                // Entries from other servers stay untouched in the shared list.
                if (cargo.level.getServer() != event.getServer()) continue;
                // A handle that is no longer active drops only its display; nothing is restored.
                if (!cargo.handle.active()) {
                    cargo.display.discard();
                    iterator.remove();
                    continue;
                }
                // Velocity keeps 0.04 of downward acceleration per tick. From rest, three ticks
                // give a velocity of -0.12 and a total drop of 0.04+0.08+0.12=0.24.
                var next = cargo.point.add(cargo.velocity = cargo.velocity.add(0, -.04, 0));
                // Lands when older than 200 ticks, when the next point's chunk is unloaded, or
                // when a 0.9-wide box there collides. settle uses the current point, the last free
                // one, not next.
                if (++cargo.age > 200 || !cargo.level.hasChunkAt(BlockPos.containing(next)) || !cargo.level.noCollision(new AABB(next.x - .45, next.y - .45, next.z - .45, next.x + .45, next.y + .45, next.z + .45))) {
                    cargo.settle();
                    iterator.remove();
                } else {
                    cargo.point = next;
                    cargo.position();
                    // Keeps the stored block's hold alive for 400 ticks, renewed once a second.
                    if (cargo.age % 20 == 0) cargo.handle.renew(400);
                }
            }
        });
        // On shutdown, all of that server's falling cargo is settled at once so its blocks are put
        // back.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> FALLING.removeIf(fall -> {
            if (fall.level.getServer() != event.getServer()) return false;
            fall.settle();
            return true;
        }));
    }

    /**
     * Runs in a fixed order: validity, tier change, chunk gating, entity pull, block removal,
     * cargo motion, particles and sound.
     */
    public void tick(int tier) {
        if (!valid()) {
            close();
            return;
        }
        tier = Math.clamp(tier, 0, 5);
        var radius = RADIUS[tier];
        var core = DIAMETER[tier] / 2;
        // On a tier change, the chunk sets are recomputed, both sweeps restart and a player owner
        // is shown the new radius.
        if (lastTier != tier) {
            loadRadius(radius);
            lastTier = tier;
            sweep.reset();
            nearSweep.reset();
            if (user instanceof ServerPlayer player)
                player.sendOverlayMessage(Component.literal("Black Hole radius: " + radius).withStyle(ChatFormatting.BLUE));
        }
        // The first tick's loadRadius has set lease, so it is non-null here. Nothing else happens
        // until the core chunks are ready.
        if (!lease.ready()) return;
        // The next queued chunk is requested only after the previous one is ready. Every request
        // stays tracked in outerLeases.
        if (inFlight == null || inFlight.ready()) {
            if (!pendingChunks.isEmpty()) {
                var next = pendingChunks.removeFirst();
                inFlight = ChunkRetention.request(level, Set.of(next));
                outerLeases.put(next, inFlight);
            }
        }
        // The cube query is narrowed to a sphere below. Cargo displays carry the tag, so they are
        // skipped here.
        for (var victim : level.getEntities((Entity) null, new AABB(center, center).inflate(radius), entity -> entity != user && !entity.isRemoved() && !entity.entityTags().contains("fenvilia.spatial_cargo_visual") && !immune(entity))) {
            var vector = center.subtract(victim.getBoundingBox().getCenter());
            var distance = vector.length();
            if (distance > radius) continue;
            // Items and projectiles within core+0.25 are deleted. An item's stack is copied first
            // and reported to TemporalHistory.
            if (distance < core + 0.25 && (victim instanceof ItemEntity || victim instanceof Projectile)) {
                var item = victim instanceof ItemEntity entity ? entity.getItem().copy() : ItemStack.EMPTY;
                victim.discard();
                if (victim instanceof ItemEntity entity) TemporalHistory.destroyedDrop(entity, item);
                continue;
            }
            // At tier 2, radius 35 and distance 17.5, intensity is 0.5, acceleration is
            // .059+.28*.25=.129 and the speed cap is 2.1. The old motion is damped by 0.92 before
            // steering.
            var intensity = Math.max(0, 1 - distance / radius);
            var acceleration = .035 + .012 * tier + (.16 + .06 * tier) * intensity * intensity;
            var maximum = 1.5 + .3 * tier;
            var result = victim.getDeltaMovement().scale(.92).add(vector.normalize().scale(acceleration));
            if (result.length() > maximum) result = result.normalize().scale(maximum);
            DirectedMotionAbility.motion(victim, result);
            // Deals half the tier damage (15 at tier 5) within core+0.5, at most once per 10 ticks
            // per UUID. The MIN_VALUE/2 default keeps the subtraction from overflowing. A hit is
            // recorded only if hurtServer succeeds.
            if (victim instanceof LivingEntity living && distance <= core + 0.5 && level.getGameTime() - hits.getOrDefault(victim.getUUID(), Long.MIN_VALUE / 2) >= 10 && living.hurtServer(level, user instanceof Player player ? user.damageSources().playerAttack(player) : user.damageSources().mobAttack(user), DAMAGE[tier] / 2f))
                hits.put(victim.getUUID(), level.getGameTime());
        }
        int consumed = 0, visuals = 0;
        var start = System.nanoTime();
        var enabled = BlockDestruction.enabled(level, user);
        // Bounded by SCANS scans, REMOVALS removals, and 2 ms of wall time checked from the second
        // scan on, so at least one scan always runs.
        for (int scanned = 0; enabled && scanned < SCANS[tier] && consumed < REMOVALS[tier] && (scanned == 0 || System.nanoTime() - start < 2_000_000L); scanned++) {
            // The first 64 scans come from the radius-3 sweep, so blocks next to the centre go
            // first. The values are packed offsets from the centre.
            var packed = scanned < 64 ? nearSweep.next(3) : sweep.next(radius);
            int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
            if (x * x + y * y + z * z > radius * radius) continue;
            var position = BlockPos.containing(center).offset(x, y, z);
            // Skips unloaded positions, air and unbreakable blocks (negative destroy speed).
            if (!level.hasChunkAt(position) || level.getBlockState(position).isAir() || level.getBlockState(position).getDestroySpeed(level, position) < 0) continue;
            // At tier 4, only every third removal (consumed % 3 == 0) can become visual, with up
            // to 8 per tick and 48 in flight.
            boolean visual = cargo.size() < 48 && visuals < 4 + tier && consumed % (1 + tier / 2) == 0;
            // Plain blocks without a display take the lighter consumePlain path, and only
            // successful removals count.
            if (!visual && !level.getBlockState(position).hasBlockEntity()) {
                if (StoredBlocks.consumePlain(level, user, position, HARDNESS[tier])) consumed++;
                continue;
            }
            // Block entities and visual blocks are taken with a 400-tick hold. An empty result
            // means nothing was taken and nothing counts.
            var taken = StoredBlocks.take(level, user, List.of(position), 400, HARDNESS[tier]);
            if (taken.isEmpty()) continue;
            consumed++;
            var handle = taken.orElseThrow().getFirst();
            var state = handle.state();
            if (!visual) {
                handle.consume();
                continue;
            }
            // The display is built by loading NBT. A teleport duration of 1 smooths the per-tick
            // moves.
            var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            output.putInt("teleport_duration", 1);
            Entity display;
            // Only model-rendered blocks without a block entity use a block display; everything
            // else shows visualItem as an item display.
            if (!state.hasBlockEntity() && state.getRenderShape() == RenderShape.MODEL) {
                display = EntityType.BLOCK_DISPLAY.create(level, EntitySpawnReason.COMMAND);
                output.store("block_state", BlockState.CODEC, state);
            } else {
                display = EntityType.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
                output.store("item", ItemStack.CODEC, handle.visualItem());
            }
            display.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
            display.setNoGravity(true);
            display.noPhysics = true;
            display.addTag("fenvilia.spatial_cargo_visual");
            var item = new Cargo(handle, display, position.getCenter(), level);
            // The display is positioned before it is spawned, so it appears at the block's spot.
            item.position();
            level.addFreshEntity(display);
            cargo.add(item);
            visuals++;
        }
        var cargoIterator = cargo.iterator();
        while (cargoIterator.hasNext()) {
            var item = cargoIterator.next();
            if (!item.handle.active()) {
                item.display.discard();
                cargoIterator.remove();
                continue;
            }
            var vector = center.subtract(item.point);
            var maximum = .8 + .16 * tier;
            // Damped by 0.85 and pulled by .1+.03*tier. At tier 0 speed settles where v=.85v+.1,
            // that is about .667, below the .8 cap.
            item.velocity = item.velocity.scale(.85).add(vector.normalize().scale(.1 + .03 * tier));
            if (item.velocity.length() > maximum) item.velocity = item.velocity.normalize().scale(maximum);
            // Consumed once inside core+0.3 or when the next step would reach or pass the centre.
            if (vector.length() < core + 0.3 || item.velocity.length() >= vector.length()) {
                item.handle.consume();
                item.display.discard();
                cargoIterator.remove();
                continue;
            }
            item.point = item.point.add(item.velocity);
            item.position();
            if (level.getGameTime() % 20 == 0) item.handle.renew(400);
        }
        // Every 3 ticks, each tier-specific particle type that is registered as a simple type is
        // sent to players within 512 blocks.
        if (level.getGameTime() % 3 == 0) {
            for (var direction : List.of("white", "black")) {
                var type = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:black_hole_" + direction + "_" + tier));
                if (!(type instanceof SimpleParticleType particle)) continue;
                for (var viewer : level.players()) if (viewer.getEyePosition().distanceToSqr(center) <= 512 * 512) {
                    // The white particle is nudged 0.015 along the line from the viewer's eye
                    // through the centre, just behind the black one.
                    var point = direction.equals("white") ? center.add(center.subtract(viewer.getEyePosition()).normalize().scale(.015)) : center;
                    level.sendParticles(viewer, particle, true, true, point.x, point.y, point.z, 1, 0, 0, 0, 0);
                }
            }
        }
        if (level.getGameTime() % 20 == 0)
            level.playSound(null, center.x, center.y, center.z, SoundEvent.createVariableRangeEvent(Identifier.parse("fenvilia:black_hole")), SoundSource.PLAYERS, 4f, 1f);
    }

    /**
     * The core lease is requested only once. Mobs stop after the core; other users also lease
     * outer chunks.
     */
    private void loadRadius(int radius) {
        var origin = BlockPos.containing(center);
        var required = SpatialOperations.chunks(origin, 3);
        if (lease == null) lease = ChunkRetention.request(level, required);
        if (user instanceof Mob) return;
        var desired = SpatialOperations.chunks(origin, radius + 1);
        desired.removeIf(chunk -> {
            // Clamping the centre into the chunk's square gives its nearest point. With centre
            // x=100.5 and chunk x=8 (128..144), x becomes 128, so dx=27.5.
            double x = Math.clamp(center.x, chunk.x() * 16, chunk.x() * 16 + 16), z = Math.clamp(center.z, chunk.z() * 16, chunk.z() * 16 + 16);
            return Math.pow(x - center.x, 2) + Math.pow(z - center.z, 2) > Math.pow(radius + 1, 2);
        });
        // Leases for chunks outside the new set are closed and dropped.
        outerLeases.entrySet().removeIf(entry -> {
            if (desired.contains(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
        // The queue excludes core and already leased chunks and is sorted by distance to each
        // chunk centre, nearest first. It replaces the old queue.
        var queued = new ArrayList<>(desired);
        queued.removeAll(required);
        queued.removeAll(outerLeases.keySet());
        queued.sort(Comparator.comparingDouble(chunk -> Math.pow(chunk.x() * 16 + 8 - center.x, 2) + Math.pow(chunk.z() * 16 + 8 - center.z, 2)));
        pendingChunks.clear();
        pendingChunks.addAll(queued);
        // The gate resumes on any outer lease still loading; if none is, the next tick requests a
        // new one.
        inFlight = outerLeases.values().stream().filter(candidate -> !candidate.ready()).findFirst().orElse(null);
    }

    @Override
    public void close() {
        // Repeat calls do nothing.
        if (closed) return;
        closed = true;
        if (lease != null) lease.close();
        outerLeases.values().forEach(ChunkRetention.Lease::close);
        outerLeases.clear();
        pendingChunks.clear();
        // Cargo is handed to the global listener, which keeps renewing and later restores it.
        FALLING.addAll(cargo);
        cargo.clear();
    }

    /**
     * One stored block in transit, with the display showing it and its position and velocity.
     */
    private static final class Cargo {
        final StoredBlocks.Handle handle;
        final Entity display;
        final ServerLevel level;
        Vec3 point;
        Vec3 velocity = Vec3.ZERO;
        int age;

        Cargo(StoredBlocks.Handle handle, Entity display, Vec3 point, ServerLevel level) {
            this.handle = handle;
            this.display = display;
            this.point = point;
            this.level = level;
        }

        void position() {
            // Block displays draw from their corner, so they are shifted by half a block to centre
            // on point; item displays are already centred.
            display.setPos(display instanceof Display.BlockDisplay ? point.add(-.5, -.5, -.5) : point);
        }

        void settle() {
            display.discard();
            // The block is restored where the cargo stopped, falling back to restoreOriginal when
            // that fails.
            if (!handle.restore(BlockPos.containing(point), false)) handle.restoreOriginal();
        }
    }
}
