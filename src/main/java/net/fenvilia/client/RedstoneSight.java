package net.fenvilia.client;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.fenvilia.cybernetics.RedstoneTargets;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ability.utility.RedstoneSightAbility;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Client half of the {@code redstone_sight} ability: outlines redstone blocks around the local
 * player through walls. Detected blocks are cached per loaded 16x16x16 section and a few sections
 * are (re)scanned each tick, nearest first, so no chunk is loaded and no terrain is rebuilt.
 * Detection follows {@link RedstoneTargets#detectable}, which honours the
 * {@code fenvilia:redstone_detectable} and {@code fenvilia:redstone_hidden} block tags.
 */
public final class RedstoneSight {
    /** Sections scanned per tick. */
    private static final int BUDGET = 6;
    /** Ticks after which a cached section is scanned again, to pick up placed or broken blocks. */
    private static final int REFRESH = 100;
    /** Most outlines drawn in one frame, nearest first. */
    private static final int MAX_OUTLINES = 2048;
    /**
     * ARGB with alpha 0xCC, so the outlines are partly see-through.
     */
    private static final int COLOR = 0xCCFF2A1E;

    /**
     * blocks holds packed BlockPos longs; scanned is the value of ticks when the section was read.
     */
    private record Section(long[] blocks, long scanned) {}

    private record Frame(List<BlockPos> blocks, Vec3 camera) {}

    private static final ContextKey<Frame> KEY = new ContextKey<>(Identifier.parse("fenvilia:redstone_sight"));
    /**
     * ALWAYS_PASS with depth writes off draws the outlines through terrain; culling is off because
     * the quads may face either way.
     */
    private static final RenderType TYPE = RenderType.create("fenvilia_redstone_sight",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS.toBuilder()
                    .withLocation(Identifier.parse("fenvilia:pipeline/redstone_sight"))
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withCull(false)
                    .build()).createRenderSetup());

    /**
     * Keyed by SectionPos.asLong, and only ever holds sections within the current range.
     */
    private static final Map<Long, Section> CACHE = new HashMap<>();
    private static ClientLevel level;
    private static double range;
    private static long ticks;

    private RedstoneSight() {
    }

    /**
     * Finds the local player's enabled redstone sight and scans the nearest missing or stale
     * sections in its range; without the ability, or in another level, the cache is dropped.
     */
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Positions only mean something in the level they came from, so a changed or missing level
        // drops the cache.
        if (mc.level != level) {
            level = mc.level;
            CACHE.clear();
        }
        // Reset every tick, so extract sees 0 and draws nothing once the player or the ability is
        // gone.
        range = 0;
        if (mc.player == null || mc.level == null) {
            return;
        }
        for (AbilityInstance<RedstoneSightAbility> instance : AbilityLookup.instances(mc.player, RedstoneSightAbility.class)) {
            // With several enabled instances the widest range wins.
            if (instance.isEnabled()) range = Math.max(range, instance.getAbility().range);
        }
        if (range <= 0) {
            CACHE.clear();
            return;
        }
        // Counts only ticks with the ability on; the cache is emptied whenever it is off, so
        // REFRESH is measured in these ticks.
        ticks++;
        BlockPos center = mc.player.blockPosition();
        List<Long> wanted = sectionsInRange(center, range);
        // Sections that left the range are forgotten.
        CACHE.keySet().retainAll(new HashSet<>(wanted));
        int scanned = 0;
        for (long key : wanted) {
            // Only real scans use the budget; fresh or unloaded sections are skipped for free.
            if (scanned >= BUDGET) break;
            Section cached = CACHE.get(key);
            // A section scanned at tick 40 is read again from tick 140 onwards.
            if (cached != null && ticks - cached.scanned() < REFRESH) continue;
            int x = SectionPos.x(key), y = SectionPos.y(key), z = SectionPos.z(key);
            // Section coordinates shifted left by 4 give the section's lowest block; section -1
            // starts at block -16.
            BlockPos origin = new BlockPos(x << 4, y << 4, z << 4);
            // Unloaded chunks are never loaded for this; they are tried again on a later tick.
            if (!mc.level.hasChunkAt(origin)) continue;
            CACHE.put(key, new Section(scan(mc.level, origin), ticks));
            scanned++;
        }
    }

    /**
     * Packed keys of the sections whose cube can hold a block within the range of the centre,
     * nearest section first.
     */
    static List<Long> sectionsInRange(BlockPos center, double range) {
        // Range 20 gives ceil(1.25) = 2 sections each way, so 5x5x5 = 125 candidates before the
        // distance test.
        int reach = (int) Math.ceil(range / 16.0);
        int cx = center.getX() >> 4, cy = center.getY() >> 4, cz = center.getZ() >> 4;
        List<long[]> found = new ArrayList<>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    // Distance from the centre to the nearest point of the section's cube.
                    double nx = gap(center.getX(), (cx + dx) << 4);
                    double ny = gap(center.getY(), (cy + dy) << 4);
                    double nz = gap(center.getZ(), (cz + dz) << 4);
                    double distance = nx * nx + ny * ny + nz * nz;
                    if (distance <= range * range) {
                        // Sorted by squared section offset, not block distance; the stable sort
                        // keeps loop order for ties.
                        found.add(new long[]{SectionPos.asLong(cx + dx, cy + dy, cz + dz), (long) (dx * dx + dy * dy + dz * dz)});
                    }
                }
            }
        }
        found.sort(Comparator.comparingLong(entry -> entry[1]));
        List<Long> keys = new ArrayList<>(found.size());
        for (long[] entry : found) keys.add(entry[0]);
        return keys;
    }

    /** Distance along one axis from a coordinate to the span [start, start + 16). */
    private static double gap(int coordinate, int start) {
        if (coordinate < start) return start - coordinate;
        // start + 15 is the last block of the span. With start 0, coordinate 20 is 5 away.
        if (coordinate >= start + 16) return coordinate - (start + 15);
        return 0;
    }

    private static long[] scan(ClientLevel world, BlockPos origin) {
        List<Long> hits = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // asLong packs the mutable position's current coordinates, so reusing one
                    // position object is fine.
                    if (RedstoneTargets.detectable(world.getBlockState(pos))) hits.add(pos.asLong());
                }
            }
        }
        long[] blocks = new long[hits.size()];
        for (int i = 0; i < blocks.length; i++) blocks[i] = hits.get(i);
        return blocks;
    }

    /** Hands the cached blocks within range, nearest first, to the frame being drawn. */
    public static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Frame frame = null;
        // Cached sections can reach past the range, so each block is checked again against a
        // sphere around the eyes.
        if (range > 0 && mc.player != null && !CACHE.isEmpty()) {
            Vec3 eye = mc.player.getEyePosition();
            List<BlockPos> blocks = new ArrayList<>();
            for (Section section : CACHE.values()) {
                for (long packed : section.blocks()) {
                    BlockPos pos = BlockPos.of(packed);
                    if (Vec3.atCenterOf(pos).distanceToSqr(eye) <= range * range) blocks.add(pos);
                }
            }
            // Sorting before the cut makes MAX_OUTLINES keep the nearest blocks.
            blocks.sort(Comparator.comparingDouble(pos -> Vec3.atCenterOf(pos).distanceToSqr(eye)));
            if (blocks.size() > MAX_OUTLINES) blocks = blocks.subList(0, MAX_OUTLINES);
            // subList is a view onto the working list; copyOf gives the frame its own unmodifiable
            // list.
            if (!blocks.isEmpty()) frame = new Frame(List.copyOf(blocks), event.getCamera().position());
        }
        // Always set, null included, so switching the ability off clears the outlines.
        event.getRenderState().setRenderData(KEY, frame);
    }

    /** Draws each block's twelve edges as thin camera-facing quads, ignoring depth. */
    public static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(KEY);
        if (frame == null) {
            return;
        }
        outline(event, frame.blocks(), frame.camera(), pos -> COLOR);
    }

    /** Draws the blocks' edges, seen from the camera, each in the colour it is given; electrical sight shares it. */
    static void outline(SubmitCustomGeometryEvent event, List<BlockPos> blocks, Vec3 camera, ToIntFunction<BlockPos> color) {
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), TYPE, (pose, buffer) -> {
            for (BlockPos pos : blocks) {
                // Coordinates relative to the camera stay small, so the float casts below keep
                // their precision.
                double x0 = pos.getX() - camera.x, y0 = pos.getY() - camera.y, z0 = pos.getZ() - camera.z;
                Vec3[] v = {
                        new Vec3(x0, y0, z0), new Vec3(x0 + 1, y0, z0), new Vec3(x0 + 1, y0, z0 + 1), new Vec3(x0, y0, z0 + 1),
                        new Vec3(x0, y0 + 1, z0), new Vec3(x0 + 1, y0 + 1, z0), new Vec3(x0 + 1, y0 + 1, z0 + 1), new Vec3(x0, y0 + 1, z0 + 1)};
                for (int i = 0; i < 4; i++) {
                    // Bottom edge to the next corner, vertical edge up, top edge to the next top corner.
                    int[][] edges = {{i, (i + 1) % 4}, {i, i + 4}, {i + 4, 4 + (i + 1) % 4}};
                    for (int[] edge : edges) {
                        Vec3 a = v[edge[0]], end = v[edge[1]];
                        // The edge crossed with the direction to the camera gives a sideways
                        // offset of half the 0.02-block line width.
                        Vec3 w = end.subtract(a).cross(a.add(end).scale(-0.5)).normalize().scale(0.01);
                        // The four corners go round the quad in order: both ends shifted one way,
                        // then both the other.
                        for (Vec3 p : List.of(a.subtract(w), end.subtract(w), end.add(w), a.add(w))) {
                            buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(color.applyAsInt(pos));
                        }
                    }
                }
            }
        });
    }
}
