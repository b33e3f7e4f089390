package net.fenvilia.power;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.registry.FenviliaBlocks;

/**
 * A freeze that spreads over the ground. {@link #start} queues a ring that grows one block per
 * server tick from its centre; {@link #beam} ices a patch under a cryogenic beam that widens the
 * longer the beam is held. Ice goes through {@link CryokinesisService#place}, so it is permanent or
 * decaying temporary ice (remembered by FrozenTerrain) as {@code permanent} and the destruction
 * rule say.
 */
public final class CryogenicSpread {
    /** Radius, in blocks, that a started spread reaches before it ends. */
    public static final int RADIUS = 6;
    /** Largest radius of the patch under a held beam. */
    public static final int BEAM_RADIUS = 2;
    /** Beam ticks per extra block of beam patch radius. */
    public static final int BEAM_TICKS_PER_BLOCK = 10;
    /** How far above and below the reference height the ground is searched. */
    static final int GROUND_SEARCH = 3;

    /**
     * The owner is weakly held, so a queued spread never keeps an unloaded or removed entity
     * alive.
     */
    private record Spread(WeakReference<LivingEntity> owner, ServerLevel level, BlockPos center, boolean permanent, int radius) {
    }

    /**
     * A plain list, read and written only from the server tick listener and start; the server stop
     * clears it.
     */
    private static final List<Spread> SPREADS = new ArrayList<>();

    private CryogenicSpread() {
    }

    /**
     * Starts a spreading freeze at {@code center} on the user's level. Nothing happens on the
     * client. The first ring (the centre column) is iced on the next server tick.
     */
    public static void start(LivingEntity user, BlockPos center, boolean permanent) {
        if (!(user.level() instanceof ServerLevel level)) return;
        // immutable() detaches the centre from a mutable position the caller may reuse. The radius
        // starts at 0, so the first tick ices only the centre column.
        SPREADS.add(new Spread(new WeakReference<>(user), level, center.immutable(), permanent, 0));
    }

    /**
     * Ices the ground around a beam's hit position. {@code age} is the beam's enabled ticks: the
     * patch starts as the hit column and grows one block every {@link #BEAM_TICKS_PER_BLOCK} ticks
     * up to {@link #BEAM_RADIUS}.
     */
    public static void beam(ServerLevel level, LivingEntity user, BlockPos pos, int age, boolean permanent) {
        // With age 25 the radius is 2, so rings 0, 1 and 2 are iced. Each call ices the full patch
        // again, and ground() skips columns already iced.
        int radius = beamRadius(age);
        for (int r = 0; r <= radius; r++) {
            freezeRing(level, user, pos, r, permanent);
        }
    }

    /** The beam patch radius after {@code age} beam ticks. */
    static int beamRadius(int age) {
        // Negative ages count as 0. Age 9 gives 0, age 10 gives 1, and age 40 is capped at 2.
        return Math.min(BEAM_RADIUS, Math.max(0, age) / BEAM_TICKS_PER_BLOCK);
    }

    /** Hooks the per-tick spreading on the game bus and drops running spreads when the server stops. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SPREADS.clear());
    }

    private static void tick() {
        // Backwards, so removing index i never shifts a spread not yet visited.
        for (int i = SPREADS.size() - 1; i >= 0; i--) {
            Spread spread = SPREADS.get(i);
            LivingEntity owner = spread.owner().get();
            // The ice is attributed to its caster, so a spread ends with a caster that is gone,
            // dead or in another level.
            if (owner == null || !owner.isAlive() || owner.level() != spread.level()) {
                // The spread is removed without freezing, so nothing is placed for a caster that
                // is gone.
                SPREADS.remove(i);
                continue;
            }
            freezeRing(spread.level(), owner, spread.center(), spread.radius(), spread.permanent());
            // The ring at RADIUS is frozen before removal, so a spread runs 7 ticks and covers
            // rings 0 to 6.
            if (spread.radius() >= RADIUS) SPREADS.remove(i);
            else SPREADS.set(i, new Spread(spread.owner(), spread.level(), spread.center(), spread.permanent(), spread.radius() + 1));
        }
    }

    /** Ices the ground under every column of one ring; returns how many blocks were iced. */
    static int freezeRing(ServerLevel level, LivingEntity user, BlockPos center, int radius, boolean permanent) {
        int placed = 0;
        for (BlockPos column : ring(center, radius)) {
            BlockPos ground = ground(level, column);
            // A column with no ground yields null and is skipped without ending the ring.
            if (ground != null && CryokinesisService.place(level, user, ground, permanent)) placed++;
        }
        if (placed > 0) {
            // Particle count grows with the ring and is capped: radius 0 gives 2, radius 3 gives
            // 8, radius 5 or more gives 12.
            CryokinesisService.particles(level, center.getCenter(), Math.min(12, 2 + radius * 2), radius * 0.5, 0.2, radius * 0.5, 0.02);
        }
        return placed;
    }

    /**
     * The columns at horizontal distance {@code radius - 1 < d <= radius} from the centre, at the
     * centre's height. Radius 0 is the centre alone; the rings 0..n together cover the disk of
     * radius n once each.
     */
    static List<BlockPos> ring(BlockPos center, int radius) {
        List<BlockPos> columns = new ArrayList<>();
        if (radius <= 0) {
            columns.add(center);
            return columns;
        }
        int outer = radius * radius;
        // Radius 1 keeps distances in (0, 1], which are the 4 side neighbours. Radius 2 keeps (1,
        // 4], which are the 4 diagonals plus the 4 columns two blocks out, 8 in all.
        int inner = (radius - 1) * (radius - 1);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int distance = x * x + z * z;
                if (distance > inner && distance <= outer) columns.add(center.offset(x, 0, z));
            }
        }
        return columns;
    }

    /**
     * The replaceable block resting on solid ground in this column, searched downward from
     * {@link #GROUND_SEARCH} above to {@link #GROUND_SEARCH} below; null when there is none, the
     * column is not loaded, or the ground there is already ice (so repeated passes never stack
     * ice on ice).
     */
    static BlockPos ground(ServerLevel level, BlockPos column) {
        // Searched from the top, so the highest replaceable block on solid ground within 3 blocks
        // up or down is chosen.
        for (int dy = GROUND_SEARCH; dy >= -GROUND_SEARCH; dy--) {
            BlockPos pos = column.above(dy);
            // pos.below() is checked as well because it is read as the ground under the candidate.
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || level.isOutsideBuildHeight(pos.below())) continue;
            BlockState state = level.getBlockState(pos);
            // Meeting ice at any height ends the search for the whole column, even when lower
            // ground would qualify.
            if (ice(state)) return null;
            BlockState below = level.getBlockState(pos.below());
            if (state.canBeReplaced() && !below.canBeReplaced()) return ice(below) ? null : pos;
        }
        return null;
    }

    /** Ice this power places: Fenvilia's temporary ice or permanent packed ice. */
    private static boolean ice(BlockState state) {
        return state.is(FenviliaBlocks.ICE_BLOCK.get()) || state.is(Blocks.PACKED_ICE);
    }
}
