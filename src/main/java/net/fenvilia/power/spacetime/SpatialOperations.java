/*
 * Moves terrain and entities. exchange swaps two equal, disjoint spheres of blocks and carries the
 * entities inside each across. Force drives one entity, or a sphere of blocks lifted through
 * StoredBlocks and shown by visual entities, along a spring toward or away from an anchor; it is
 * used through begin once, then tick or pause each server tick, then close. tick keeps a
 * ChunkRetention lease around the moving point, breaks or is stopped by solid blocks in its path,
 * and damages living entities it sweeps.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;

public final class SpatialOperations {
    private SpatialOperations() {
    }

    public static List<BlockPos> sphere(BlockPos center, int radius) {
        ArrayList<BlockPos> result = new ArrayList<>();
        // betweenClosed reuses one mutable position, so each kept position is copied; radius 0
        // yields only the center.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius)))
            if (p.distSqr(center) <= radius * radius) result.add(p.immutable());
        return result;
    }

    public static Set<ChunkPos> chunks(BlockPos center, int radius) {
        HashSet<ChunkPos> chunks = new HashSet<>();
        // The shift binds after the sum, giving floor division by 16 even for negatives: x = −1
        // with radius 2 spans chunks −1 to 0.
        for (int x = center.getX() - radius >> 4; x <= center.getX() + radius >> 4; x++)
            for (int z = center.getZ() - radius >> 4; z <= center.getZ() + radius >> 4; z++)
                chunks.add(new ChunkPos(x, z));
        return chunks;
    }

    public static boolean exchange(LivingEntity user, BlockPos first, BlockPos second, int radius, ChunkRetention.Lease lease) {
        // Radius must be 0 to 12 and the centers more than 2·radius apart, so the spheres are
        // disjoint and no key below is written twice.
        if (radius < 0 || radius > 12 || first.distSqr(second) <= 4L * radius * radius || !lease.ready()) return false;
        ServerLevel level = (ServerLevel) user.level();
        LinkedHashMap<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        BlockPos delta = second.subtract(first);
        for (BlockPos pos : sphere(first, radius)) {
            BlockPos to = pos.offset(delta);
            // Each block and its partner at the other center map to each other, so relocate
            // performs a swap.
            moves.put(pos, to);
            moves.put(to, pos);
        }
        record Traveler(Entity entity, Vec3 point, Vec3 velocity, Entity vehicle) {}
        var travelers = new ArrayList<Traveler>();
        var seen = new HashSet<UUID>();
        double entityRadius = radius == 0 ? 0.5 : radius;
        for (BlockPos center : List.of(first, second)) {
            for (Entity entity : level.getEntities((Entity) null, new AABB(center).inflate(radius), e ->
                    !e.isRemoved() && e.position().distanceToSqr(center.getCenter()) <= entityRadius * entityRadius)) {
                // Entities are deduplicated by UUID; each one keeps its offset from its sphere's
                // center, shifted by delta from the first sphere or by −delta from the second, all
                // captured before blocks move.
                if (seen.add(entity.getUUID())) travelers.add(new Traveler(entity, entity.position()
                        .add(Vec3.atLowerCornerOf(center.equals(first) ? delta : delta.multiply(-1))),
                        entity.getDeltaMovement(), entity.getVehicle()));
            }
        }
        if (!WorldChanges.relocate(level, moves, p -> lease.covers(level, p), user, false)) return false;
        // Every traveler is dismounted before any teleports, so no one is moved while riding or
        // carrying another.
        for (Traveler t : travelers) {
            t.entity.ejectPassengers();
            t.entity.stopRiding();
        }
        for (Traveler t : travelers) {
            t.entity.teleportTo(t.point.x, t.point.y, t.point.z);
            DirectedMotionAbility.motion(t.entity, t.velocity);
        }
        // Remounts only riders whose vehicle also traveled and still exists; riders of vehicles
        // outside both spheres stay dismounted.
        for (Traveler t : travelers)
            if (t.vehicle != null && seen.contains(t.vehicle.getUUID()) && !t.entity.isPassenger()
                    && !t.vehicle.isRemoved()) t.entity.startRiding(t.vehicle, true, true);
        return true;
    }

    /** Pulls the velocity toward the anchor, or pushes it away when repelling, with a speed cap. */
    public static Vec3 spring(Vec3 position, Vec3 anchor, Vec3 velocity, boolean repel) {
        Vec3 delta = anchor.subtract(position);
        // Attraction grows with distance at 0.045 per block, while repulsion is a fixed 0.04 away;
        // from rest, 10 blocks off gives 0.45 and 20 blocks off gives 0.9, cut to the 0.5 cap.
        var acceleration = repel ? delta.normalize().scale(-0.04) : delta.scale(0.045);
        double limit = repel ? 0.4 : 0.5;
        Vec3 next = velocity.add(acceleration);
        return next.length() > limit ? next.normalize().scale(limit) : next;
    }

    /** Moves an entity, or a lifted sphere of blocks, toward or away from an anchor. */
    public static final class Force implements AutoCloseable {
        private final LivingEntity owner;
        private final ServerLevel level;
        private final Entity target;
        private final BlockPos block;
        private final Vec3 anchor;
        private final int radius;
        private final boolean repel;
        private final Predicate<Entity> immune;
        private final List<StoredBlocks.Handle> cargo = new ArrayList<>();
        private final List<Entity> visuals = new ArrayList<>();
        /**
         * Solid blocks beside the lifted blocks, which are ignored as obstacles until no payload
         * box touches them.
         */
        private final Set<BlockPos> extractionContacts = new HashSet<>();
        private final Map<UUID, Long> hits = new HashMap<>();
        private final Vec3 origin;
        private Vec3 cursor;
        private Vec3 velocity = Vec3.ZERO;
        private final boolean gravity;
        private boolean closed;
        private ChunkRetention.Lease lease;
        private Set<ChunkPos> held = Set.of();

        /**
         * radius indexes three-entry hardness and damage tables, so only 0, 1 and 2 work; other
         * values throw ArrayIndexOutOfBoundsException in tick, and in begin for block mode. A null
         * target selects block mode around block.
         */
        public Force(LivingEntity owner, Entity target, BlockPos block, Vec3 anchor, int radius,
                     boolean repel, Predicate<Entity> immune) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.target = target;
            this.block = block;
            this.anchor = anchor;
            this.radius = radius;
            this.repel = repel;
            this.immune = immune;
            this.origin = target != null ? target.position() : block.getCenter().add(0, -.5, 0);
            this.cursor = origin;
            this.gravity = target != null && target.isNoGravity();
        }

        public boolean begin() {
            if (target != null) {
                if (target.isRemoved() || immune.test(target)) return false;
                target.setNoGravity(true);
                DirectedMotionAbility.motion(target, Vec3.ZERO);
                return true;
            }
            // Lifts every block of the sphere as StoredBlocks handles; an empty result makes begin
            // fail with nothing started.
            var taken = StoredBlocks.take(level, owner, sphere(block, radius), 400,
                    new float[]{2, 5, 10}[radius]);
            if (taken.isEmpty()) return false;
            cargo.addAll(taken.orElseThrow());
            for (var item : cargo) for (Direction direction : Direction.values()) {
                BlockPos neighbor = item.origin().relative(direction);
                if (!level.getBlockState(neighbor).getCollisionShape(level, neighbor).isEmpty())
                    extractionContacts.add(neighbor);
            }
            // One visual per handle, in cargo order, so tick and close can pair visuals with cargo
            // by index; a BlockDisplay is placed by its lower corner, other visuals at the block
            // center.
            for (var item : cargo) {
                Entity visual = item.createVisual();
                Vec3 point = item.origin().getCenter();
                visual.setPos(visual instanceof Display.BlockDisplay ? point.add(-.5, -.5, -.5) : point);
                level.addFreshEntity(visual);
                visuals.add(visual);
            }
            return true;
        }

        public boolean active() {
            return !closed && (target == null ? cargo.stream().anyMatch(StoredBlocks.Handle::active)
                    : !target.isRemoved() && target.level() == level && !immune.test(target));
        }

        public Vec3 position() {
            return cursor;
        }

        /** Keeps the cargo alive without applying movement. */
        public void pause() {
            // Gives the target back its original noGravity flag and stops it, with the cursor
            // following so the next tick starts where it stands.
            if (target != null) {
                target.setNoGravity(gravity);
                DirectedMotionAbility.motion(target, Vec3.ZERO);
                cursor = target.position();
            }
            if (level.getGameTime() % 20L == 0L) for (var item : cargo) item.renew(400);
            velocity = Vec3.ZERO;
        }

        public void tick() {
            if (!active()) return;
            if (target != null) cursor = target.position();
            var next = spring(cursor, anchor, velocity, repel);
            Vec3 point = cursor.add(next);
            // Chunks around the candidate point, one block wider than the radius; a changed set
            // requests the new lease before closing the old one.
            var chunks = chunks(BlockPos.containing(point), radius + 1);
            if (!held.equals(chunks)) {
                var replacement = ChunkRetention.request(level, chunks);
                if (lease != null) lease.close();
                lease = replacement;
                held = chunks;
            }
            // Until the lease is ready nothing moves and velocity is not updated, so the same step
            // is tried again next tick.
            if (!lease.ready()) return;
            velocity = next;
            // Entity mode uses its bounding box; block mode covers the cube of blocks within
            // radius of the payload center. Either box is stretched along the step and bounds the
            // block scan and the victim search.
            AABB sweep = target != null
                    ? target.getBoundingBox().move(cursor.subtract(target.position())).expandTowards(next)
                    : new AABB(cursor.x - radius - .49, cursor.y - radius, cursor.z - radius - .49,
                        cursor.x + radius + .49, cursor.y + radius + .99, cursor.z + radius + .49).expandTowards(next);
            float hardness = new float[]{2, 5, 10}[radius];
            var policy = new DestructionPolicy(false, true, 64);
            var payloadSweeps = new ArrayList<AABB>();
            if (target == null) for (var item : cargo) if (item.active()) {
                // Each active handle gets a box just under one block at its spot in the moved
                // payload, inset so that blocks merely touching it do not count, stretched along
                // the step.
                Vec3 offset = Vec3.atLowerCornerOf(item.origin().subtract(block));
                Vec3 feet = cursor.add(offset);
                payloadSweeps.add(new AABB(feet.x - .49, feet.y + .01, feet.z - .49,
                        feet.x + .49, feet.y + .99, feet.z + .49).expandTowards(next));
            }
            // A contact is dropped for good once no payload box touches it, and from then on it
            // collides like any other block.
            extractionContacts.removeIf(contact -> payloadSweeps.stream().noneMatch(box -> box.intersects(new AABB(contact))));
            boolean collision = false;
            boolean blocked = false;
            int destroyed = 0;
            int scanned = 0;
            for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                    BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
                if (++scanned > 1024) break;
                if (!level.hasChunkAt(p) || extractionContacts.contains(p)) continue;
                BlockState state = level.getBlockState(p);
                VoxelShape shape = state.getCollisionShape(level, p);
                if (shape.isEmpty()) continue;
                VoxelShape worldShape = shape.move(p.getX(), p.getY(), p.getZ());
                // An entity collides with the whole sweep, but blocks collide only where a
                // handle's box reaches, so parts of the cube outside the sphere pass through
                // terrain.
                if ((target != null ? List.of(sweep) : payloadSweeps).stream().anyMatch(box ->
                        Shapes.joinIsNotEmpty(worldShape, Shapes.create(box), BooleanOp.AND))) {
                    collision = true;
                    // Up to 64 blocks per tick are broken at the radius's hardness; a block that
                    // resists, or any hit after 64, marks the path blocked.
                    if (destroyed < 64 && BlockDestruction.destroy(level, owner, p, hardness, policy)) destroyed++;
                    else blocked = true;
                }
            }
            for (var victim : level.getEntitiesOfClass(LivingEntity.class, sweep,
                    e -> e != owner && e.isAlive())) {
                // The moved entity itself is hurt only on a tick when it struck a block.
                if (victim == target && !collision) continue;
                long now = level.getGameTime();
                // The far-past default lets a first hit through; later hits on the same victim
                // need 10 game ticks between them, counted only from damage that hurtServer
                // accepted.
                if (now - hits.getOrDefault(victim.getUUID(), -4611686018427387904L) < 10) continue;
                if (victim.hurtServer(level, owner instanceof Player player
                        ? owner.damageSources().playerAttack(player) : owner.damageSources().mobAttack(owner),
                        new float[]{4, 6, 10}[radius])) hits.put(victim.getUUID(), now);
            }
            cursor = point;
            if (target != null) {
                target.setNoGravity(true);
                // A blocked entity stays put and the cursor snaps back to it, though velocity
                // keeps the new value; fall distance is cleared each tick so the carried entity
                // builds up none.
                if (blocked) cursor = target.position();
                else target.teleportTo(point.x, point.y, point.z);
                DirectedMotionAbility.motion(target, Vec3.ZERO);
                target.resetFallDistance();
            }
            for (int i = 0; i < visuals.size(); i++) {
                var visual = visuals.get(i);
                var item = cargo.get(i);
                if (!item.active()) continue;
                Vec3 offset = Vec3.atLowerCornerOf(item.origin().subtract(block));
                Vec3 place = cursor.add(offset);
                visual.setPos(visual instanceof Display.BlockDisplay ? place.add(-.5, 0, -.5) : place.add(0, .5, 0));
                visual.setDeltaMovement(Vec3.ZERO);
                visual.setOnGround(false);
                if (level.getGameTime() % 20L == 0L) item.renew(400);
                // Any collision this tick shatters every active handle at its current spot and
                // discards its visual.
                if (collision) {
                    item.shatter(BlockPos.containing(place), owner);
                    visual.discard();
                }
            }
        }

        @Override
        public void close() {
            // Repeated calls do nothing. Each handle is restored at its current offset from the
            // cursor, falling back to restoreOriginal when restore returns false, and the lease is
            // released.
            if (closed) return;
            closed = true;
            if (target != null) {
                target.setNoGravity(gravity);
            }
            for (int i = 0; i < cargo.size(); i++) {
                var item = cargo.get(i);
                if (i < visuals.size()) visuals.get(i).discard();
                Vec3 point = cursor.add(Vec3.atLowerCornerOf(item.origin().subtract(block)));
                if (!item.restore(BlockPos.containing(point), false)) item.restoreOriginal();
            }
            if (lease != null) lease.close();
        }
    }
}
