/*
 * Lifts a sphere of blocks into stored handles, shows each as a visual entity, and moves them
 * rigidly around a point while keeping each block's offset from the origin. Cargo ends by placing
 * a single block, landing, or shattering, and `finish` then discards the visuals and closes it.
 * `fly` adds it to a static set that server tick listeners from `register` advance with gravity.
 * Thrown cargo that hits a block or a living entity shatters, and dropped cargo lands.
 */
package net.fenvilia.power.appendage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.spacetime.SpatialOperations;
import net.fenvilia.power.spacetime.StoredBlocks;
import net.fenvilia.registry.FenviliaBlocks;

public final class MechanicalBlockCargo {
    private final LivingEntity owner;
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<StoredBlocks.Handle> blocks;
    private final List<Entity> visuals = new ArrayList<>();
    /**
     * Neighbours of each lifted block's starting cell, skipped in collision until the cargo has
     * moved clear of them.
     */
    private final Set<BlockPos> initialContacts = new HashSet<>();
    /**
     * Entities already damaged by this flight; each is hit at most once.
     */
    private final Set<UUID> hits = new HashSet<>();
    private Vec3 point, velocity = Vec3.ZERO;
    private boolean closed, thrown;
    private int life;
    /**
     * Cargos currently in flight, ticked by the listeners from register.
     */
    private static final Set<MechanicalBlockCargo> FLYING = new HashSet<>();

    private MechanicalBlockCargo(LivingEntity owner, BlockPos origin, List<StoredBlocks.Handle> blocks) {
        this.owner = owner;
        this.origin = origin;
        this.blocks = blocks;
        level = (ServerLevel) owner.level();
        point = origin.getCenter();
        // Visuals are added in handle order, so visuals.get(i) belongs to blocks.get(i).
        for (StoredBlocks.Handle handle : blocks) {
            Entity visual = handle.createVisual();
            visuals.add(visual);
            for (Direction direction : Direction.values())
                initialContacts.add(handle.origin().relative(direction));
            level.addFreshEntity(visual);
        }
        move(point);
    }

    public static MechanicalBlockCargo take(LivingEntity owner, BlockPos origin, int radius, float hardness) {
        ServerLevel level = (ServerLevel) owner.level();
        // Returns null when block destruction is disabled for this owner and level.
        if (!BlockDestruction.enabled(level, owner)) return null;
        ArrayList<BlockPos> positions = new ArrayList<>();
        for (BlockPos pos : SpatialOperations.sphere(origin, radius)) {
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            float destroySpeed = state.getDestroySpeed(level, pos);
            // Skips unloaded cells, the mod's ice block, air, unbreakable blocks with negative
            // destroy speed, blocks harder than the limit, two-high blocks, bed parts, and
            // anything canTake refuses.
            if (state.is(FenviliaBlocks.ICE_BLOCK.get()) || state.isAir() || destroySpeed < 0
                    || destroySpeed > hardness
                    || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    || state.hasProperty(BlockStateProperties.BED_PART) || !StoredBlocks.canTake(level, owner, pos, hardness))
                continue;
            positions.add(pos);
        }
        // The same 20 * 20 value is passed again when handles are renewed in move; an empty
        // receipt returns null.
        var receipt = StoredBlocks.take(level, owner, positions, 20 * 20, hardness);
        return receipt.isEmpty() ? null : new MechanicalBlockCargo(owner, origin, receipt.get());
    }

    public int size() {
        return blocks.size();
    }

    public Vec3 point() {
        return point;
    }

    public boolean active() {
        // Active only while open and while every handle is still active.
        return !closed && blocks.stream().allMatch(StoredBlocks.Handle::active);
    }

    public void move(Vec3 next) {
        point = next;
        for (int i = 0; i < blocks.size(); i++) {
            var handle = blocks.get(i);
            if (!handle.active()) continue;
            // Example: a handle at origin + (1, 0, -1) with next at (10.5, 64.5, 3.5) lands at
            // (11.5, 64.5, 2.5). Block displays are shifted by half a block because point tracks
            // block centres.
            Vec3 position = next.add(Vec3.atLowerCornerOf(handle.origin().subtract(origin)));
            Entity visual = visuals.get(i);
            visual.setPos(visual instanceof Display.BlockDisplay ? position.add(-0.5, -0.5, -0.5) : position);
            // Handles are renewed once every 20 game ticks.
            if (level.getGameTime() % 20 == 0) handle.renew(20 * 20);
        }
    }

    public boolean place(BlockPos destination) {
        // Only single-block cargo can be placed, and only into loaded air that the owner may
        // change.
        if (!active() || blocks.size() != 1 || !level.hasChunkAt(destination)
                || !level.getBlockState(destination).isAir() || !BlockDestruction.mayChange(level, owner, destination))
            return false;
        // A failed restore leaves the cargo open.
        if (!blocks.getFirst().restore(destination, false)) return false;
        finish();
        return true;
    }

    public void fly(Vec3 speed, boolean thrown) {
        if (closed) return;
        velocity = speed;
        this.thrown = thrown;
        // Dropped cargo collides with its old neighbours at once; thrown cargo ignores them until
        // it leaves them.
        if (!thrown) initialContacts.clear();
        FLYING.add(this);
    }

    public void shatter() {
        if (closed) return;
        // With destruction disabled, the blocks land instead of breaking.
        if (!BlockDestruction.enabled(level, owner)) {
            land();
            return;
        }
        for (var handle : blocks)
            if (handle.active()) handle.shatter(BlockPos.containing(point.add(Vec3.atLowerCornerOf(handle.origin().subtract(origin)))), owner);
        finish();
    }

    private void land() {
        for (var handle : blocks)
            if (handle.active()) {
                // Each block is lowered 0.49 from its centre; if fallAt rejects it, the block
                // returns to its original spot.
                Vec3 position = point.add(Vec3.atLowerCornerOf(handle.origin().subtract(origin))).add(0, -0.49, 0);
                if (!handle.fallAt(position)) handle.restoreOriginal();
            }
        finish();
    }

    private void finish() {
        // Setting closed first makes later calls to fly and shatter return early.
        closed = true;
        visuals.forEach(Entity::discard);
        FLYING.remove(this);
    }

    private void tick() {
        // The cargo lands if it becomes inactive, if the owner is removed, dead or in another
        // level, or once life passes 100 ticks of flight.
        if (!active() || owner.isRemoved() || !owner.isAlive() || owner.level() != level || ++life > 100) {
            land();
            return;
        }
        // Gravity and then drag: starting from rest, velocity becomes (0, -0.08, 0) × 0.98 = (0,
        // -0.0784, 0).
        Vec3 nextVelocity = velocity.add(0, -0.08, 0).scale(0.98);
        boolean collision = false;
        ArrayList<AABB> boxes = new ArrayList<>();
        for (var handle : blocks) {
            Vec3 center = point.add(Vec3.atLowerCornerOf(handle.origin().subtract(origin)));
            // A box of half-size 0.48, stretched along the next velocity, covers the path each
            // block sweeps this tick.
            boxes.add(new AABB(center.x - .48, center.y - .48, center.z - .48, center.x + .48, center.y + .48, center.z + .48)
                    .expandTowards(nextVelocity));
        }
        // Contacts no box touches any more are dropped, so they collide normally from then on.
        initialContacts.removeIf(contact -> boxes.stream().noneMatch(boxCheck -> boxCheck.intersects(new AABB(contact))));
        for (AABB box : boxes) {
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                // Unloaded chunks are never treated as empty space; the cargo lands instead.
                if (!level.hasChunkAt(pos)) {
                    land();
                    return;
                }
                if (initialContacts.contains(pos)) continue;
                VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                if (!shape.isEmpty() && shape.move(pos.getX(), pos.getY(), pos.getZ()).bounds().intersects(box)) {
                    collision = true;
                    break;
                }
            }
            // Thrown cargo deals 15 damage to each other living entity in a box, once per UUID,
            // and any hit counts as a collision.
            if (thrown)
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                        t -> t != owner && t.isAlive()))
                    if (hits.add(target.getUUID())) {
                        target.hurtServer(level, owner instanceof Player player ? owner.damageSources().playerAttack(player)
                                : owner.damageSources().mobAttack(owner), 15);
                        collision = true;
                    }
        }
        if (collision) {
            if (thrown) shatter();
            else land();
            return;
        }
        velocity = nextVelocity;
        move(point.add(velocity));
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerTickEvent.Post event) -> {
            // Iterates over a copy because tick can remove cargos from FLYING; only cargos of the
            // ticking server are advanced.
            for (MechanicalBlockCargo cargo : List.copyOf(FLYING))
                if (cargo.level.getServer() == event.getServer()) cargo.tick();
        });
        bus.addListener((ServerStoppingEvent event) -> {
            // Cargos still in flight when the server stops are landed.
            for (MechanicalBlockCargo cargo : List.copyOf(FLYING))
                if (cargo.level.getServer() == event.getServer()) cargo.land();
        });
    }

}
