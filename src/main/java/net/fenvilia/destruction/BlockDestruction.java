/*
 * Decides whether abilities may change terrain and carries out block removal and fire placement.
 * enabled combines the ability-destruction game rule with a legacy toggle read from the overworld,
 * and mobTerrainAllowed adds mob-griefing rules for mob sources and projectiles they fired.
 * destroy handles one block: world checks, the policy's strength test, mayChange's player
 * protection checks, then either vanilla destroyBlock with particles or a direct replacement that
 * is logged to TemporalHistory. apply scans a shape's bounding box, capped at MAX_SCAN_BLOCKS, and
 * destroys contained blocks in scan order or, for spheres, nearest-first until the policy's block
 * limit. Fire goes through place, which rolls back when the place event is cancelled.
 */
package net.fenvilia.destruction;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.spacetime.TemporalHistory;

/** Shared safe block-destruction admission and execution primitive. */
public final class BlockDestruction {
    /**
     * Limit on the bounding-box volume apply may scan; 32x32x32 is exactly 32768 and allowed,
     * while 33x33x33 (35937) returns scanLimitExceeded without touching any block.
     */
    public static final int MAX_SCAN_BLOCKS = 32_768;
    /**
     * Only blocks whose policy allows drops roll this chance, so at most about a quarter of
     * destroyed blocks drop loot.
     */
    public static final float BLOCK_DROP_CHANCE = 0.25F;
    /**
     * Fraction of positions the default ignition predicate admits, applied before igniteChance is
     * rolled.
     */
    public static final float IGNITION_COVERAGE = 0.5F;

    private BlockDestruction() {}

    /**
     * firstDestroyed stays null when nothing was removed; the three-argument form is used for
     * early rejections.
     */
    public record Result(int scanned, int destroyed, boolean scanLimitExceeded,
                         BlockPos firstDestroyed) {
        public Result(int scanned, int destroyed, boolean scanLimitExceeded) {
            this(scanned, destroyed, scanLimitExceeded, null);
        }
    }

    public static boolean enabled(ServerLevel level) {
        // The toggle is read from the overworld, so a value of 1 disables destruction in every
        // dimension even when the game rule is on.
        return level.getGameRules().get(PowerRules.ABILITY_DESTRUCTION.get())
                && PlayerAttachments.<Integer>get(level.getServer().overworld(), "fenvilia:destruction") != 1;
    }

    /** Mob griefing controls whether a mob may change terrain. Projectiles are unwrapped
     *  through their recorded owner, bounded so that a cyclic owner chain cannot loop forever.
     *  Non-mob sources such as players stay permitted. */
    public static boolean mobTerrainAllowed(ServerLevel level, Entity source) {
        var depth = 0;
        // Follows at most four owner links; an arrow fired by a skeleton resolves to the skeleton,
        // a projectile with no owner resolves to null, and a chain longer than four leaves a
        // projectile, which is then treated as a non-mob.
        while (depth++ < 4 && source instanceof Projectile projectile)
            source = projectile.getOwner();
        // Only mobs face the griefing checks, which also require the general destruction switch;
        // players and other non-mob sources pass here.
        return !(source instanceof Mob)
                || enabled(level) && level.getGameRules().get(GameRules.MOB_GRIEFING)
                && EventHooks.canEntityGrief(level, source);
    }

    /** Complete terrain admission for an entity action: destruction rules and mob griefing. */
    public static boolean enabled(ServerLevel level, Entity source) {
        return enabled(level) && mobTerrainAllowed(level, source);
    }

    /**
     * A policy may skip the legacy overworld toggle, but never the ability-destruction game rule.
     */
    private static boolean enabled(ServerLevel level, DestructionPolicy policy) {
        return level.getGameRules().get(PowerRules.ABILITY_DESTRUCTION.get()) && (policy.ignoreLegacyToggle()
                || PlayerAttachments.<Integer>get(level.getServer().overworld(), "fenvilia:destruction") != 1);
    }

    public static boolean destroy(ServerLevel level, LivingEntity user, BlockPos pos, float strength,
                                  DestructionPolicy policy) {
        // One seed per call fixes which positions may burn for this destruction; no random value
        // is drawn when the policy never ignites.
        long seed = policy.igniteChance() > 0.0f ? level.getRandom().nextLong() : 0L;
        return destroy(level, user, pos, strength, policy,
                candidate -> allowsIgnition(candidate, seed, IGNITION_COVERAGE));
    }

    public static boolean destroy(ServerLevel level, LivingEntity user, BlockPos pos, float strength,
                                  DestructionPolicy policy, Predicate<BlockPos> ignition) {
        // Rejects unloaded chunks and positions outside the world border before the block state is
        // read.
        if (!enabled(level, policy) || !level.hasChunkAt(pos)
                || !level.getWorldBorder().isWithinBounds(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (!policy.allows(state, level, pos, strength)) return false;
        if (!mayChange(level, user, pos)) return false;
        // The loot roll is made before choosing a removal path, so both paths use the same drop
        // decision.
        boolean dropLoot = policy.drops() && level.getRandom().nextFloat() < BLOCK_DROP_CHANCE;
        // particleChance picks vanilla destroyBlock, which shows break effects and handles drops
        // itself, over the silent direct replacement below.
        if (level.getRandom().nextFloat() < policy.particleChance()) {
            boolean removed = level.destroyBlock(pos, dropLoot, user);
            // Fire needs a successful removal, a passed igniteChance roll and the ignition
            // predicate; place then requires the cleared position to be empty.
            if (removed && level.getRandom().nextFloat() < policy.igniteChance() && ignition.test(pos))
                ignite(level, user, pos);
            return removed;
        }

        // Without particles, the loot roll is decided first and the block is then removed directly.
        if (dropLoot) Block.dropResources(state, level, pos, level.getBlockEntity(pos),
                user, ItemStack.EMPTY);
        // Replacing with the fluid's legacy block leaves water behind a waterlogged block and air
        // otherwise; 512 is the neighbour-update recursion limit.
        boolean removed = level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL, 512);
        // Log only the mutation actually performed.
        if (removed) TemporalHistory.destroyed(level, pos, state);
        if (removed) level.gameEvent(
                net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos,
                net.minecraft.world.level.gameevent.GameEvent.Context.of(user, state));
        if (removed && level.getRandom().nextFloat() < policy.igniteChance() && ignition.test(pos))
            ignite(level, user, pos);
        return removed;
    }

    /**
     * Non-player users, including mobs already cleared by mobTerrainAllowed, pass after the world
     * checks; players must also pass interaction, spawn-protection, game-mode, game-master-block
     * and break-event checks.
     */
    public static boolean mayChange(ServerLevel level, LivingEntity user, BlockPos pos) {
        if (!mobTerrainAllowed(level, user) || !level.hasChunkAt(pos)
                || !level.isInWorldBounds(pos)
                || !level.getWorldBorder().isWithinBounds(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (user instanceof Player player) {
            // A player that is not a ServerPlayer is checked as if in survival mode.
            net.minecraft.world.level.GameType mode =
                    player instanceof ServerPlayer server
                    ? server.gameMode.getGameModeForPlayer()
                    : net.minecraft.world.level.GameType.SURVIVAL;
            if (!level.mayInteract(player, pos)
                    || level.getServer().isUnderSpawnProtection(level, pos, player)
                    || player.blockActionRestricted(level, pos, mode)
                    || state.getBlock() instanceof net.minecraft.world.level.block.GameMasterBlock
                    && !player.canUseGameMasterBlocks()) return false;
            // Protection mods hook the cancellable break event rather than block calls.
            if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(
                    level, pos, state, player)).isCanceled()) return false;
        }
        return true;
    }

    public static int igniteArea(ServerLevel level, Entity source, BlockPos center,
                                 int horizontal, int vertical, Predicate<BlockPos> eligible) {
        // Radii are limited to 0..15; otherwise nothing is placed, and horizontal 2 with vertical
        // 1 tests 5*5*3 = 75 positions.
        if (horizontal < 0 || horizontal > 15 || vertical < 0 || vertical > 15
                || !enabled(level, source)) return 0;
        int placed = 0;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-horizontal, -vertical, -horizontal),
                center.offset(horizontal, vertical, horizontal))) {
            // betweenClosed reuses one mutable position, so an immutable copy is passed on to
            // ignite and place.
            if (eligible.test(pos) && ignite(level, source, pos.immutable())) placed++;
        }
        return placed;
    }

    public static boolean ignite(ServerLevel level, Entity source, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        // The fire block is chosen for this position, so the state placed depends on the
        // surrounding blocks.
        return place(level, source, pos, BaseFireBlock.getState(level, pos));
    }

    public static boolean place(ServerLevel level, Entity source, BlockPos pos, BlockState state) {
        // Only empty positions receive a block; an occupied position is left untouched and returns
        // false.
        if (!enabled(level, source) || !level.hasChunkAt(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.isEmptyBlock(pos)) return false;
        if (source instanceof Player player) {
            var mode = player instanceof ServerPlayer server
                    ? server.gameMode.getGameModeForPlayer()
                    : net.minecraft.world.level.GameType.SURVIVAL;
            if (player.blockActionRestricted(level, pos, mode)) return false;
        }
        // Blocks that could not survive at this position, such as fire with nothing to burn on,
        // are never placed.
        if (!state.canSurvive(level, pos)) return false;
        // Capture the prior state so a cancelled place event can be rolled back.
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // The block is placed before the event is posted so listeners see the new state;
        // cancellation restores the snapshot state.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot,
                level.getBlockState(pos.below()), source)).isCanceled()) {
            level.setBlock(pos, snapshot.getState(), Block.UPDATE_ALL);
            return false;
        }
        return true;
    }

    public static Result apply(ServerLevel level, LivingEntity user, Vec3 origin, Vec3 direction,
                               DestructionShape shape, float strength, DestructionPolicy policy) {
        // Same per-call ignition seed as the single-block destroy, shared across every block of
        // this shape.
        long seed = policy.igniteChance() > 0.0f ? level.getRandom().nextLong() : 0L;
        return apply(level, user, origin, direction, shape, strength, policy,
                candidate -> allowsIgnition(candidate, seed, IGNITION_COVERAGE));
    }

    /** Deterministic spatial ignition coverage, stable for one source on the same block. */
    public static boolean allowsIgnition(BlockPos pos, long seed, float coverage) {
        // Mixes the packed position with the seed into a well-spread 64-bit value; its top 53 bits
        // become a number in [0, 1) compared to coverage, so the same position and seed always
        // give the same answer and coverage 0.5 admits about half of positions.
        if (coverage <= 0f) return false;
        if (coverage >= 1f) return true;
        long bits = pos.asLong() ^ seed;
        bits = (bits ^ (bits >>> 30)) * 0xBF58476D1CE4E5B9L;
        bits = (bits ^ (bits >>> 27)) * 0x94D049BB133111EBL;
        bits = bits ^ (bits >>> 31);
        return (bits >>> 11) * 0x1.0p-53 < coverage;
    }

    public static Result apply(ServerLevel level, LivingEntity user, Vec3 origin, Vec3 direction,
                               DestructionShape shape, float strength, DestructionPolicy policy,
                               Predicate<BlockPos> ignition) {
        // NaN, infinite or negative strength gives an empty result that does not report a
        // scan-limit overflow.
        if (!Float.isFinite(strength) || strength < 0.0f
                || !enabled(level, policy)
                || !mobTerrainAllowed(level, user)) {
            return new Result(0, 0, false);
        }
        DestructionShape.Frame frame = shape.frame(origin, direction);
        // Lateral falloff measures strength in an alternate frame from the shape; containment
        // always uses the main frame.
        DestructionShape.Frame localFrame = policy.falloff().mode().equals("lateral")
                ? shape.frame(origin, direction, true) : frame;
        AABB bounds = shape.bounds(frame);
        // Bounds become inclusive block coordinates; min (0,0,0) and max (9,4,9) give 10*5*10 =
        // 500, computed as a long so large boxes cannot overflow int.
        BlockPos min = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos max = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1)
                * (max.getZ() - min.getZ() + 1);
        if (volume > MAX_SCAN_BLOCKS) return new Result(0, 0, true);

        int scanned = 0, destroyed = 0;
        BlockPos first = null;
        // Sphere blocks are destroyed in order of distance from the origin, so the burst
        // grows outward evenly instead of following block iteration order.
        java.util.List<BlockPos> radial = shape.type().equals("sphere")
                ? new java.util.ArrayList<>() : null;
        // scanned counts every box position visited, including those outside the shape, up to an
        // early stop.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            scanned++;
            Vec3 centre = Vec3.atCenterOf(pos);
            // Containment is tested at the block's centre, so a block partly inside the shape is
            // skipped when its centre is outside.
            if (!shape.contains(centre, frame)) continue;
            float local = policy.localStrength(strength, centre, shape, localFrame);
            if (radial != null) {
                // Eligibility is a world read; collecting first keeps scanning and mutation
                // separable and ordered as two passes over the same bounded volume.
                if (level.hasChunkAt(pos) && policy.allows(level.getBlockState(pos),
                        level, pos, local)) radial.add(pos.immutable());
                continue;
            }
            if (destroy(level, user, pos, local, policy, ignition)) {
                if (first == null) first = pos.immutable();
                destroyed++;
                // Stops once the policy's block limit is reached; remaining positions are neither
                // scanned nor destroyed.
                if (destroyed >= policy.maxBlocks()) break;
            }
        }
        if (radial != null) {
            // Sorts by squared centre distance from origin; List.sort is stable, so equal
            // distances keep scan order.
            radial.sort(java.util.Comparator.comparingDouble(pos -> distanceToCenterSqr(pos, origin)));
            for (BlockPos pos : radial) {
                Vec3 centre = Vec3.atCenterOf(pos);
                // Strength is recomputed because the first pass keeps only positions; the world
                // may have changed since, so destroy rechecks everything.
                if (destroy(level, user, pos,
                        policy.localStrength(strength, centre, shape, localFrame),
                        policy, ignition)) {
                    if (first == null) first = pos.immutable();
                    destroyed++;
                    if (destroyed >= policy.maxBlocks()) break;
                }
            }
        }
        return new Result(scanned, destroyed, false, first);
    }

    /**
     * Squared distance avoids a square root and gives the same ordering.
     */
    private static double distanceToCenterSqr(BlockPos pos, Vec3 origin) {
        double dx = pos.getX() + 0.5 - origin.x;
        double dy = pos.getY() + 0.5 - origin.y;
        double dz = pos.getZ() + 0.5 - origin.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
