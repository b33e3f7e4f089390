/*
 * Finds throws or shots that bounce once off a nearby block face and then hit a living entity,
 * spreading the checks over client ticks. A restart samples rays around the origin for distinct
 * planes. It takes up to eight nearest living entities within 30 blocks and queues, for each
 * plane, target and three launch-angle offsets, a velocity aimed at the target's mirror image.
 * Each advance call restarts when its inputs change and drops stale solutions. It then verifies
 * queued candidates with ThrowPhysics.predict for every active hand, under a per-tick budget and a
 * 1.5 ms limit, keeping one confirmed suggestion per target.
 */
package net.fenvilia.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.ThrownItem;
import net.fenvilia.weapon.ThrowPhysics;

/** Advances a bounded physical simulation across ticks without blocking a client tick. */
public final class RicochetPlanner {
    /**
     * aimPoint is the block hit to aim at; path is the predicted trajectory from that aim.
     */
    public record Suggestion(ThrowPhysics.Prediction path, BlockHitResult aimPoint) {
        public Vec3 aimPosition() {
            return aimPoint.getLocation();
        }
    }

    private record Candidate(LivingEntity target, Vec3 velocity) {}
    /**
     * targetPosition records where the target stood when solved, so later movement can invalidate
     * the solution.
     */
    private record Solution(LivingEntity target, Vec3 targetPosition, Suggestion suggestion) {
    }

    private final Deque<Candidate> pending = new ArrayDeque<>();
    /**
     * Keyed by target UUID, so there is one solution per target; insertion order sets the order of
     * the returned list.
     */
    private final Map<UUID, Solution> found = new LinkedHashMap<>();
    private List<Entity> collisions = List.of();
    private Level level;
    private UUID owner;
    private ThrowPhysics.Profile profile;
    private Vec3 origin = Vec3.ZERO;
    /**
     * Holds the active hands as the left flag passed to ThrownItem.origin; gun mode uses only
     * false.
     */
    private Set<Boolean> hands = Set.of();
    /**
     * used counts hand simulations run in tick lastTick.
     */
    private int startedTick, lastTick = -1, used;
    private boolean gun;

    public void clear() {
        // A null level makes the next advance call restart.
        level = null;
        owner = null;
        pending.clear();
        found.clear();
        collisions = List.of();
        lastTick = -1;
    }

    public List<Suggestion> advance(LivingEntity player, ThrowPhysics.Profile settings, Set<Boolean> activeHands) {
        return advance(player, settings, activeHands, false, player.getEyePosition());
    }

    public List<Suggestion> advanceGun(LivingEntity player, ThrowPhysics.Profile settings, Vec3 shotOrigin) {
        return advance(player, settings, Set.of(false), true, shotOrigin);
    }

    private List<Suggestion> advance(LivingEntity player, ThrowPhysics.Profile settings, Set<Boolean> activeHands, boolean gun, Vec3 shotOrigin) {
        if (activeHands.isEmpty()) {
            clear();
            return List.of();
        }
        // Restarts when the world, player, profile, mode or hands change, when the origin moves
        // over 0.5 blocks (squared 0.25), when the tick count goes backwards, or when the queue
        // has drained and 20 ticks have passed.
        if (level != player.level() || !player.getUUID().equals(owner) || !settings.equals(profile) || this.gun != gun || !activeHands.equals(hands)
                || shotOrigin.distanceToSqr(origin) > 0.25D || player.tickCount < startedTick
                || pending.isEmpty() && player.tickCount - startedTick >= 20)
            start(player, settings, activeHands, gun, shotOrigin);
        // Drops solutions whose target is the player, has died or has moved more than 0.5 blocks.
        found.values().removeIf(s -> s.target.getUUID().equals(player.getUUID()) || !s.target.isAlive()
                || s.target.position().distanceToSqr(s.targetPosition) > 0.25D);
        // The budget resets once per tick, so several calls in one tick share it.
        if (lastTick != player.tickCount) {
            lastTick = player.tickCount;
            used = 0;
        }
        while (!pending.isEmpty() && found.containsKey(pending.peekFirst().target.getUUID())) pending.removeFirst();
        long stopAt = System.nanoTime() + 1_500_000L;
        // At most two hand simulations per tick: two hands use the whole budget on one candidate,
        // while one hand allows two candidates.
        while (!pending.isEmpty() && used + hands.size() <= 2 && System.nanoTime() < stopAt) {
            used += hands.size();
            Candidate candidate = pending.removeFirst();
            if (!candidate.target.isAlive() || candidate.target.getUUID().equals(player.getUUID())) continue;
            // The first block face within 60 loaded blocks along the candidate direction becomes
            // the aim point; candidates whose ray misses are skipped.
            BlockHitResult aim = clipLoaded(player, origin, candidate.velocity.normalize(), 60);
            if (aim.getType() == HitResult.Type.MISS) continue;
            Vec3 aimPosition = aim.getLocation();
            // Re-aims at the actual hit point at profile speed, so the suggestion matches what a
            // player aiming there would throw.
            Vec3 direction = aimPosition.subtract(origin).normalize();
            ThrowPhysics.Prediction first = null;
            boolean confirmed = true;
            for (boolean left : hands) {
                ThrowPhysics.Prediction path = ThrowPhysics.predict(player, profile,
                        gun ? origin : ThrownItem.origin(player, left, direction),
                        direction.scale(profile.speed()), 90.0D, collisions);
                // Each hand's path must bounce and hit the intended target.
                if (path.bounceHits().isEmpty() || !path.hits().contains(candidate.target.getUUID())) {
                    confirmed = false;
                    break;
                }
                BlockHitResult bounce = path.bounceHits().getFirst();
                Vec3 normal = Vec3.atLowerCornerOf(aim.getDirection().getUnitVec3i());
                // The first bounce must be on the same plane as the aim point: the same face
                // direction and an offset under 0.001 along its normal.
                if (bounce.getDirection() != aim.getDirection() ||
                        Math.abs(bounce.getLocation().subtract(aim.getLocation()).dot(normal)) > 0.001D) {
                    confirmed = false;
                    break;
                }
                // The suggestion keeps the first hand's path.
                if (first == null) {
                    first = path;
                }
            }
            if (confirmed)
                found.put(candidate.target.getUUID(),
                        new Solution(candidate.target, candidate.target.position(), new Suggestion(first, aim)));
        }
        return found.values().stream().map(Solution::suggestion).toList();
    }

    private void start(LivingEntity player, ThrowPhysics.Profile settings, Set<Boolean> activeHands, boolean gun, Vec3 shotOrigin) {
        clear();
        level = player.level();
        owner = player.getUUID();
        profile = settings;
        hands = Set.copyOf(activeHands);
        origin = shotOrigin;
        startedTick = player.tickCount;
        this.gun = gun;
        // Sample directions around the origin to find distinct block planes to bounce off.
        ArrayList<BlockHitResult> planes = new ArrayList<>();
        // Eighteen rays: straight down, the look direction, eight compass directions and the same
        // eight tilted downward.
        ArrayList<Vec3> directions = new ArrayList<>(List.of(new Vec3(0.0D, -1.0D, 0.0D), player.getLookAngle()));
        for (int sample = 0; sample < 8; sample++) {
            double angle = sample * Math.PI / 4.0D;
            directions.add(new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)));
            directions.add(new Vec3(Math.cos(angle), -0.7D, Math.sin(angle)).normalize());
        }
        for (Vec3 direction : directions) {
            BlockHitResult hit = clipLoaded(player, origin, direction, 30);
            // A hit counts as a new plane unless one with the same face direction lies within
            // 0.001 of it along the normal.
            boolean isNewPlane = hit.getType() != HitResult.Type.MISS && planes.stream().noneMatch(plane ->
                    plane.getDirection() == hit.getDirection() && Math.abs(plane.getLocation().subtract(hit.getLocation())
                            .dot(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()))) < 0.001D);
            if (isNewPlane) planes.add(hit);
        }
        // Living entities within 45 blocks per axis of the origin, excluding the player, are
        // passed to predictions as collisions.
        collisions = List.copyOf(level.getEntities(player, new AABB(origin, origin).inflate(45.0D),
                entity -> entity instanceof LivingEntity && entity.isAlive() && !entity.getUUID().equals(player.getUUID())));
        // Targets are the eight nearest of those within 30 blocks of the player (900 is 30
        // squared).
        List<LivingEntity> targets = collisions.stream().filter(entity -> entity.distanceToSqr(player) <= 900.0D)
                .sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(player))).limit(8).map(LivingEntity.class::cast).toList();
        for (BlockHitResult plane : planes) {
            // Three launch angles: as aimed, and about two degrees higher and lower.
            for (float spin : new float[]{0.0F, 0.035F, -0.035F}) {
                for (LivingEntity target : targets) {
                    Vec3 normal = Vec3.atLowerCornerOf(plane.getDirection().getUnitVec3i());
                    Vec3 point = target.getBoundingBox().getCenter();
                    // Aim at the target's mirror image behind the plane.
                    Vec3 mirrored = point.subtract(normal.scale(2.0D * point.subtract(plane.getLocation()).dot(normal)));
                    Vec3 velocity = ThrowPhysics.aimedVelocity(origin, mirrored, profile);
                    double horizontal = velocity.horizontalDistance();
                    double launchAngle = Math.atan2(velocity.y, horizontal) + spin;
                    // Skipped for near-vertical velocities, which would divide by zero.
                    if (horizontal > 1.0E-5D)
                        velocity = new Vec3(velocity.x / horizontal * Math.cos(launchAngle), Math.sin(launchAngle),
                                velocity.z / horizontal * Math.cos(launchAngle)).scale(profile.speed());
                    pending.addLast(new Candidate(target, velocity));
                }
            }
        }
    }

    /**
     * Steps one direction length at a time up to range, stopping before the first unloaded chunk,
     * then clips to the last loaded point; if the first step is unloaded, the clip has zero
     * length.
     */
    private static BlockHitResult clipLoaded(LivingEntity player, Vec3 start, Vec3 direction, int range) {
        Vec3 end = start;
        for (int distance = 1; distance <= range; distance++) {
            Vec3 candidate = start.add(direction.scale(distance));
            if (!player.level().hasChunkAt(BlockPos.containing(candidate))) break;
            end = candidate;
        }
        return player.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }
}
