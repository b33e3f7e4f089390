package net.fenvilia.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ability.utility.BlockTransparencyAbility;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Per-block opacity overrides for the local player's block transparency
 *  ability. The client tick builds an immutable snapshot; section compiles
 *  read it through a thread-local slot, and sections that gain or lose
 *  overrides are marked dirty. */
public final class BlockTransparency {

    private BlockTransparency() {
    }

    /** Volatile: read by compile threads in begin(). */
    private static volatile Map<Long, Float> snapshot = Map.of();
    /**
     * Compile threads see the snapshot bound in begin(), so one compile never mixes two snapshots.
     */
    private static final ThreadLocal<Map<Long, Float>> COMPILING = new ThreadLocal<>();

    private static ClientLevel level;
    private static Vec3 lastEye = Vec3.ZERO;
    private static Vec3 lastLook = Vec3.ZERO;
    private static AbilityInstance<?> activeInstance;
    private static int heldTicks;
    private static float lastProgress = -1f;

    /** Binds the current snapshot to the calling thread for one compile. */
    public static void begin() {
        COMPILING.set(snapshot);
    }

    public static void end() {
        COMPILING.remove();
    }

    /** Opacity override for the block, or -1 when there is none or no compile
     *  is in progress on this thread. */
    public static float opacity(BlockPos pos) {
        var thread = COMPILING.get();
        return thread == null ? -1f : thread.getOrDefault(pos.asLong(), -1f);
    }

    /** Maximum number of blocks given an override per update. */
    private static final int CAP = 4096;

    /** Number of blocks with an opacity override. */
    public static int affectedBlocks() {
        return snapshot.size();
    }

    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // A level change (including leaving the world) drops all state so overrides never carry
        // into another level.
        if (mc.level != level) {
            level = mc.level;
            snapshot = Map.of();
            lastEye = Vec3.ZERO;
            lastLook = Vec3.ZERO;
            activeInstance = null;
            heldTicks = 0;
            lastProgress = -1f;
        }
        if (mc.player == null || mc.level == null) {
            return;
        }
        var instances = AbilityLookup.instances(mc.player, BlockTransparencyAbility.class).stream()
                .filter(AbilityInstance::isEnabled).toList();
        if (instances.isEmpty()) {
            activeInstance = null;
            heldTicks = 0;
            lastProgress = -1f;
            // Clearing through replace() dirties the sections so the blocks render opaque again.
            replace(mc, Map.of());
            return;
        }
        // Only the first enabled instance is used when there are several.
        var instance = instances.iterator().next();
        if (activeInstance != instance) {
            activeInstance = instance;
            heldTicks = 0;
            lastProgress = -1f;
        }
        var ability = instance.getAbility();
        // Held time counts every tick, including ticks skipped by the interval check below.
        float progress = ability.progress(++heldTicks);
        // An interval of zero would throw here.
        if (mc.player.tickCount % ability.interval != 0) {
            return;
        }
        var eye = mc.player.getEyePosition();
        var look = mc.player.getLookAngle();
        // Skip the rescan while nothing moved, but refresh every 20 ticks.
        if (progress == lastProgress && eye.distanceToSqr(lastEye) < 0.04 && look.dot(lastLook) > 0.999 && mc.player.tickCount % 20 != 0) {
            return;
        }
        lastEye = eye;
        lastLook = look;
        lastProgress = progress;
        double range = ability.rangeAt(progress);
        if (range <= 0) {
            replace(mc, Map.of());
            return;
        }
        // Box-shaped volume along the view direction; only MODEL blocks inside
        // it get an override.
        DestructionShape shape = new DestructionShape("box", ability.width, ability.width, range);
        DestructionShape.Frame frame = shape.frame(eye, look);
        AABB box = shape.bounds(frame);
        var out = new HashMap<Long, Float>();
        for (var pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Unloaded chunks, blocks outside the shape, and blocks not drawn as plain models are
            // skipped.
            if (!mc.level.hasChunkAt(pos) || !shape.contains(Vec3.atCenterOf(pos), frame)
                    || mc.level.getBlockState(pos).getRenderShape() != RenderShape.MODEL) {
                continue;
            }
            // Opacity depends on how many solid blocks lie between the eye and
            // the block.
            int[] above = {0};
            BlockGetter.traverseBlocks(eye, Vec3.atCenterOf(pos), above, (set, p) -> {
                // The target block itself is not counted.
                if (!p.equals(pos) && mc.level.hasChunkAt(p) && mc.level.getBlockState(p).isSolidRender()) {
                    set[0]++;
                }
                // Returning null keeps the traversal going to the end of the segment.
                return null;
            }, set -> null);
            out.put(pos.asLong(), ability.opacityAt(above[0], progress));
            // At 4096 entries the scan stops, so far blocks in iteration order may get no
            // override.
            if (out.size() >= CAP) {
                break;
            }
        }
        // Immutable copy, so compile threads never see the map change.
        replace(mc, Map.copyOf(out));
    }

    private static void replace(Minecraft mc, Map<Long, Float> updated) {
        // Equal snapshots skip the dirtying so sections are not recompiled for nothing.
        if (snapshot.equals(updated)) {
            return;
        }
        var before = snapshot;
        // The new snapshot is published before marking dirty, so recompiles read it.
        snapshot = updated;
        // Dirty the sections of old and new blocks and of their neighbours.
        var sections = new HashSet<Long>();
        for (var positions : List.of(before, updated)) {
            for (long packed : positions.keySet()) {
                var pos = BlockPos.of(packed);
                sections.add(SectionPos.asLong(pos));
                // Neighbouring sections are dirtied too, since a block's faces against its
                // neighbours may be culled by its opacity.
                for (var direction : Direction.values()) {
                    sections.add(SectionPos.asLong(pos.relative(direction)));
                }
            }
        }
        for (long section : sections) {
            mc.levelRenderer.setSectionDirty(
                    SectionPos.x(section),
                    SectionPos.y(section),
                    SectionPos.z(section));
        }
    }
}
