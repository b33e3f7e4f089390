/*
 * Drives redstone devices remotely and keeps short-lived signal overrides for them on the server.
 * Three per-level maps hold Pulse entries: PULSES holds wire strengths read through signal, FIELDS
 * holds virtual outputs for signal sources and wire, and EMP holds zero-strength suppression that
 * override prefers over FIELDS. activate picks a block from the operator's gaze and hands it to
 * set, which edits levers, buttons and lamps directly and records a pulse for wire or other
 * sources. field, fieldAt and suppressAt fill FIELDS or EMP for every source in a sphere, and
 * changes are followed by refresh so neighbours re-read their power.
 */
package net.fenvilia.cybernetics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Tick-bounded pulses applied through neighbour updates.
 * Levers are only pulled when their state differs; buttons are pressed or released.
 */
public final class RemoteRedstone {
    /** Runtime-only signal entry. */
    private record Pulse(int strength, long expires) { }

    /**
     * Wire pulses per level, keyed by immutable positions; a level's inner map is removed once it
     * is empty.
     */
    private static final Map<ServerLevel, Map<BlockPos, Pulse>> PULSES = new HashMap<>();

    /** Temporary virtual signal overrides for signal sources and wire. */
    private static final Map<ServerLevel, Map<BlockPos, Pulse>> FIELDS = new HashMap<>();

    /** Suppression overrides; an active entry takes precedence over FIELDS. */
    private static final Map<ServerLevel, Map<BlockPos, Pulse>> EMP = new HashMap<>();

    private RemoteRedstone() { }

    /** Expires pulses on the server tick and cleans state at world lifecycle boundaries. */
    public static void register() {
        // Runs after each level tick; client levels are ignored because only server levels hold
        // entries.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            expire(level, FIELDS);
            expire(level, EMP);
            Map<BlockPos, Pulse> pulses = PULSES.get(level);
            if (pulses == null) {
                return;
            }
            // Entries in unloaded chunks stay past their expiry until the chunk is loaded, while
            // signal and override already treat them as inactive by comparing times.
            List<BlockPos> expired = pulses.entrySet().stream()
                    .filter(e -> e.getValue().expires() <= level.getGameTime() && level.hasChunkAt(e.getKey()))
                    .map(Map.Entry::getKey).toList();
            for (BlockPos pos : expired) {
                // Removal comes before refresh so the neighbour updates already see no pulse at
                // this position.
                pulses.remove(pos);
                refresh(level, pos);
            }
            if (pulses.isEmpty()) {
                PULSES.remove(level);
            }
        });
        // Drops anything left in the static maps so a later server in the same process starts with
        // no overrides.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            PULSES.clear();
            FIELDS.clear();
            EMP.clear();
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            // Positions from all three maps are collected and the maps cleared before any refresh,
            // so devices re-evaluating during shutdown read their real outputs instead of an
            // override.
            HashMap<ServerLevel, Map<BlockPos, Pulse>> pending = new HashMap<>(PULSES);
            FIELDS.forEach((level, positions) -> pending.computeIfAbsent(level, k -> new HashMap<>()).putAll(positions));
            EMP.forEach((level, positions) -> pending.computeIfAbsent(level, k -> new HashMap<>()).putAll(positions));
            PULSES.clear();
            FIELDS.clear();
            EMP.clear();
            pending.forEach((level, pulses) -> pulses.keySet().forEach(pos -> {
                if (level.hasChunkAt(pos)) {
                    refresh(level, pos);
                }
            }));
        });
    }

    /**
     * Shared expiry for FIELDS and EMP, using the same remove-then-refresh order as the tick's
     * wire pass; positions in unloaded chunks wait.
     */
    private static void expire(ServerLevel level, Map<ServerLevel, Map<BlockPos, Pulse>> storage) {
        Map<BlockPos, Pulse> entries = storage.get(level);
        if (entries == null) {
            return;
        }
        List<BlockPos> expired = entries.entrySet().stream()
                .filter(e -> e.getValue().expires() <= level.getGameTime()
                        && level.hasChunkAt(e.getKey()))
                .map(Map.Entry::getKey).toList();
        expired.forEach(entries::remove);
        for (BlockPos pos : expired) {
            refresh(level, pos);
        }
        if (entries.isEmpty()) {
            storage.remove(level);
        }
    }

    /** Returns the active virtual output for a signal source or wire, or null when there is none. */
    public static Integer override(BlockGetter world, BlockPos pos) {
        if (!(world instanceof ServerLevel level)) {
            return null;
        }
        // An EMP entry wins only while unexpired. With suppression ending at tick 100 and a field
        // of strength 15 ending at 200, tick 90 yields 0 and tick 150 yields 15.
        Map<BlockPos, Pulse> blocked = EMP.get(level);
        Pulse emp = blocked == null ? null : blocked.get(pos);
        Map<BlockPos, Pulse> entries = FIELDS.get(level);
        Pulse pulse = emp != null && emp.expires() > level.getGameTime() ? emp :
                (entries == null ? null : entries.get(pos));
        // Expired entries not yet purged, such as those in unloaded chunks, are treated as absent.
        if (pulse == null || pulse.expires() <= level.getGameTime()) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        // If the block has since been replaced by something that is neither a source nor wire, the
        // stored entry has no effect.
        return state.isSignalSource() || state.getBlock() instanceof RedStoneWireBlock
                ? pulse.strength() : null;
    }

    /** Centres a field on the operator; radii above 32 are rejected. */
    public static int field(LivingEntity operator, double radius, boolean on,
                            int duration, int strength) {
        // Operators in non-server levels affect nothing and report 0.
        return operator.level() instanceof ServerLevel level
                ? fieldAt(level, operator, operator.position(), radius, on, duration, strength) : 0;
    }

    /** Explicit-centre variant of {@link #field}. */
    public static int fieldAt(ServerLevel level, LivingEntity operator, Vec3 center,
                              double radius, boolean on, int duration, int strength) {
        return fieldAt(level, operator, center, radius, on, duration, strength, FIELDS);
    }

    /** Forces strength 0 on sources in range, overriding active fields. */
    public static int suppressAt(ServerLevel level, LivingEntity operator, Vec3 center,
                                 double radius, int duration) {
        return fieldAt(level, operator, center, radius, false, duration, 0, EMP);
    }

    private static int fieldAt(ServerLevel level, LivingEntity operator, Vec3 center, double radius,
                               boolean on, int duration, int strength,
                               Map<ServerLevel, Map<BlockPos, Pulse>> storage) {
        // Non-positive or over-32 radii and non-positive durations return 0 before storage is
        // touched.
        if (radius <= 0.0 || radius > 32.0 || duration <= 0) {
            return 0;
        }
        ArrayList<BlockPos> positions = new ArrayList<>();
        // The scan covers a cube of side 2*reach+1 and keeps only block centres within radius;
        // radius 2.5 gives reach 3, so 343 positions are tested.
        int reach = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        Map<BlockPos, Pulse> entries = storage.computeIfAbsent(level, k -> new HashMap<>());
        for (BlockPos mutable : BlockPos.betweenClosed(origin.offset(-reach, -reach, -reach),
                origin.offset(reach, reach, reach))) {
            // Unloaded positions, positions outside the border, and positions a player operator
            // may not interact with are skipped; non-player operators get no interaction check.
            if (mutable.getCenter().distanceToSqr(center) > radius * radius
                    || !level.hasChunkAt(mutable) || !level.getWorldBorder().isWithinBounds(mutable)
                    || operator instanceof Player player && !level.mayInteract(player, mutable)) {
                continue;
            }
            BlockState state = level.getBlockState(mutable);
            if (!state.isSignalSource() && !(state.getBlock() instanceof RedStoneWireBlock)) {
                continue;
            }
            BlockPos pos = mutable.immutable();
            Pulse previous = entries.get(pos);
            // Re-applying never shortens an entry, though its strength is replaced. A previous
            // expiry of 500 with the game time at 100 and duration 50 keeps 500.
            long expires = Math.max(level.getGameTime() + duration,
                    previous == null ? 0L : previous.expires());
            entries.put(pos, new Pulse(on ? strength : 0, expires));
            positions.add(pos);
        }
        // Neighbours are refreshed only after all entries are stored, so each update already sees
        // the whole field.
        positions.forEach(pos -> refresh(level, pos));
        // computeIfAbsent may have added an empty map when nothing qualified, so it is dropped
        // again.
        if (entries.isEmpty()) {
            storage.remove(level);
        }
        return positions.size();
    }

    /** Returns the wire pulse strength at {@code pos}; zero unless a pulse is active. */
    public static int signal(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) {
            return 0;
        }
        Map<BlockPos, Pulse> pulses = PULSES.get(level);
        Pulse pulse = pulses == null ? null : pulses.get(pos);
        // A pulse that has expired but is still in the map counts as 0.
        return pulse == null || pulse.expires() <= level.getGameTime() ? 0 : pulse.strength();
    }

    /** @return whether an allowed device was actually targeted and changed. */
    public static boolean activate(LivingEntity operator, double range, boolean on,
                                   int duration, int strength) {
        return activate(operator, range, on, duration, strength, false);
    }

    /** Without {@code throughWalls} the first block hit along the look ray is targeted. */
    public static boolean activate(LivingEntity operator, double range, boolean on,
                                   int duration, int strength, boolean throughWalls) {
        if (!(operator.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos pos;
        if (throughWalls) {
            // The through-walls path returns null when no device lies on the ray, which the final
            // check rejects.
            pos = RedstoneTargets.target(operator, range);
        } else {
            Vec3 start = operator.getEyePosition();
            // Outline shapes are hit and fluids ignored, so the first shaped block is chosen even
            // when it isn't a device, in which case set returns false.
            BlockHitResult hit = level.clip(new ClipContext(start,
                    start.add(operator.getLookAngle().scale(range)),
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, operator));
            if (hit.getType() != HitResult.Type.BLOCK) {
                return false;
            }
            pos = hit.getBlockPos();
        }
        // Loaded-chunk, border and, for players, interaction checks guard the block before set;
        // non-player operators reach set with a null player.
        return pos != null
                && level.hasChunkAt(pos) && level.getWorldBorder().isWithinBounds(pos)
                && (!(operator instanceof Player player) || level.mayInteract(player, pos))
                && set(level, pos, operator instanceof Player p ? p : null, on, duration, strength);
    }

    /** Applies the state to a supported device; returns false for unsupported blocks. */
    public static boolean set(ServerLevel level, BlockPos pos, Player operator,
                              boolean on, int duration, int strength) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof RedStoneWireBlock) {
            // Wire state is not edited. An on call records strength until now plus duration for
            // signal to report, an off call drops the entry, and refresh makes the wire recompute.
            Map<BlockPos, Pulse> pulses = PULSES.computeIfAbsent(level, k -> new HashMap<>());
            if (on) {
                pulses.put(pos.immutable(), new Pulse(strength, level.getGameTime() + duration));
            } else {
                pulses.remove(pos);
            }
            refresh(level, pos);
            if (pulses.isEmpty()) {
                PULSES.remove(level);
            }
        } else if (state.getBlock() instanceof LeverBlock lever) {
            // Pulling toggles, so the lever is pulled only when its powered state differs from the
            // request, and repeating on leaves it on.
            if (state.getValue(LeverBlock.POWERED) != on) {
                lever.pull(state, level, pos, operator);
            }
        } else if (state.getBlock() instanceof ButtonBlock button) {
            if (on) {
                button.press(state, level, pos, operator);
            } else {
                // Flag 3 notifies neighbours and clients. The support block's neighbours are then
                // updated so blocks powered through it see the release: a floor button rests on
                // the block below, a ceiling one above, and a wall one behind its facing.
                level.setBlock(pos, state.setValue(ButtonBlock.POWERED, false), 3);
                Direction support = switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
                    case FLOOR -> Direction.DOWN;
                    case CEILING -> Direction.UP;
                    case WALL -> state.getValue(ButtonBlock.FACING).getOpposite();
                };
                level.updateNeighborsAt(pos.relative(support), state.getBlock());
            }
        } else if (state.getBlock() instanceof RedstoneLampBlock) {
            // When lit, a tick is scheduled after duration ticks so the lamp re-checks its power
            // and can go dark again.
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, on), 3);
            if (on) {
                level.scheduleTick(pos, state.getBlock(), duration);
            }
        } else if (state.isSignalSource()) {
            // Any other signal source gets a FIELDS entry for override to report; unlike fieldAt,
            // this replaces any existing expiry instead of keeping the later one.
            FIELDS.computeIfAbsent(level, k -> new HashMap<>())
                    .put(pos.immutable(), new Pulse(on ? strength : 0, level.getGameTime() + duration));
            refresh(level, pos);
        } else {
            // Blocks outside these cases are left unchanged and report false.
            return false;
        }
        return true;
    }

    /**
     * Wire is first told to re-read its own power. Then the block's neighbours and the neighbours
     * of each adjacent position are updated, reaching blocks two steps away, such as those powered
     * through a solid block.
     */
    private static void refresh(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof RedStoneWireBlock) {
            level.neighborChanged(pos, Blocks.REDSTONE_WIRE, null);
        }
        level.updateNeighborsAt(pos, state.getBlock());
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), state.getBlock());
        }
    }
}
