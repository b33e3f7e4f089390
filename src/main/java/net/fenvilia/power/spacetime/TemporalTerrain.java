package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.destruction.BlockDestruction;

/** Per-terrain action logs, settlement receipts, frame sealing, and playback restoration. */
final class TemporalTerrain {
    /** Before/after need not contain the same block; blocks can transform, be replaced, or changed twice. */
    record Delta(BlockState before, BlockState after) {}

    /** Outputs and XP of one recorded action; marked used once a restore consumes it. */
    static final class Receipt {
        final long tick;
        final BlockState source;
        final List<ItemStack> outputs;
        final int xp;
        boolean used;

        Receipt(long tick, BlockState source, List<ItemStack> outputs, int xp) {
            this.tick = tick;
            this.source = source;
            // Outputs are copied, so later changes to the caller's stacks do not change the
            // receipt.
            this.outputs = outputs.stream().map(ItemStack::copy).toList();
            this.xp = xp;
        }
    }

    final TemporalHistory.Session session;
    /** Block states inside the session sphere when the session started. */
    final Map<BlockPos, BlockState> baseline = new HashMap<>();
    /** Changes of the current frame, coalesced by position. */
    final Map<BlockPos, Delta> pending = new HashMap<>();
    /** Every position changed during the session. */
    final Set<BlockPos> dirty = new HashSet<>();
    /** Items/XP recorded per position. */
    final Map<BlockPos, List<Receipt>> receipts = new HashMap<>();
    /** Positions marked as placed; ownership moves with relocated blocks. */
    final Set<BlockPos> placed = new HashSet<>();

    TemporalTerrain(TemporalHistory.Session session) {
        this.session = session;
        // Every position in the command sphere is eligible for restoration. Future placements must
        // first exist in this complete starting mask.
        for (BlockPos pos : SpatialOperations.sphere(session.center, session.radius))
            if (session.level.isInWorldBounds(pos)) baseline.put(pos, session.level.getBlockState(pos));
    }

    /** Records one explicit change and immediately watches the touched position's container. */
    void changed(BlockPos pos, BlockState before, BlockState after) {
        // Positions outside the starting sphere are ignored, and so are no-op changes where before
        // is the same state as after.
        if (baseline.containsKey(pos) && before != after) {
            dirty.add(pos.immutable());
            Delta previous = pending.get(pos);
            // Coalescing keeps the first before-state in the frame; for example stone→air→dirt
            // gives stone→dirt.
            pending.put(pos.immutable(), new Delta(previous == null ? before : previous.before, after));
            session.watchContainer(pos);
        }
    }

    Map<BlockPos, Delta> frame() {
        // The returned frame is an immutable snapshot, and pending starts empty for the next
        // frame.
        Map<BlockPos, Delta> result = Map.copyOf(pending);
        pending.clear();
        return result;
    }

    /** Attaches only material, XP, and source identity; it does not capture the terrain. */
    void receipt(BlockPos pos, BlockState source, List<ItemStack> outputs, int xp) {
        // Receipts outside the starting sphere are dropped, as they could never be restored.
        if (baseline.containsKey(pos))
            receipts.computeIfAbsent(pos.immutable(), k -> new ArrayList<>())
                    .add(new Receipt(session.stamp(), source, outputs, xp));
    }

    // Block states at playbackFrame, updated incrementally from frame deltas instead of
    // materializing a snapshot per frame.
    private final Map<BlockPos, BlockState> playback = new HashMap<>();
    private int playbackFrame;

    private void seek(int frame) {
        // Moving forward applies the after-state of each later frame; moving back applies the
        // before-state of the current frame and then steps down. Frame 0 is never replayed
        // forward.
        while (playbackFrame < frame)
            for (var entry : session.frames.get(++playbackFrame).terrain().entrySet()) playback.put(entry.getKey(), entry.getValue().after);
        while (playbackFrame > frame)
            for (var entry : session.frames.get(playbackFrame--).terrain().entrySet()) playback.put(entry.getKey(), entry.getValue().before);
    }

    /** The state expected at the current playback frame, using the baseline when history left a position untouched. */
    BlockState wanted(BlockPos pos) {
        return playback.getOrDefault(pos, baseline.get(pos));
    }

    private static boolean adapted(BlockState state) {
        // Blocks without a block entity are always allowed; block entities only from the base-game
        // namespace.
        return !state.hasBlockEntity() || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft");
    }

    record Result(int resources, int xp, int protectedBlocks, int unsupported) {
        int total() { return resources + xp + protectedBlocks + unsupported; }
        String description() {
            var reasons = new ArrayList<String>();
            if (resources > 0) reasons.add(resources + " missing drops/items");
            if (xp > 0) reasons.add(xp + " missing XP");
            if (protectedBlocks > 0) reasons.add(protectedBlocks + " protected");
            if (unsupported > 0) reasons.add(unsupported + " unsupported");
            // Example: 2 resources and 1 protected give "3 blocks skipped (2 missing drops/items,
            // 1 protected)".
            return total() == 0 ? "" : total() + " blocks skipped (" + String.join(", ", reasons) + ")";
        }
    }

    Result restore(int frame, List<ResourceLedger.Endpoint> donors) {
        seek(frame);
        int resources = 0;
        int missingXp = 0;
        int protectedBlocks = 0;
        int unsupported = 0;

        var targetFrame = session.frames.get(frame);

        // Iterates over a copy of dirty, because swaps below read other dirty positions while this
        // loop runs.
        for (BlockPos pos : List.copyOf(dirty)) {
            BlockState desired = wanted(pos);
            BlockState current = session.level.getBlockState(pos);
            // A null desired state means the position lies outside the baseline and playback, so
            // it is skipped.
            if (desired == null || current == desired) continue;
            // Unbreakable blocks and positions the owner may not change are left alone.
            if (current.getDestroySpeed(session.level, pos) < 0 || desired.getDestroySpeed(session.level, pos) < 0
                    || !BlockDestruction.mayChange(session.level, session.owner(), pos)) { protectedBlocks++; continue; }
            // Adaptive scope stops at the base-game block-entity boundary; modded block entities
            // are not edited automatically.
            if (!adapted(current) || !adapted(desired)) { unsupported++; continue; }
            // Only unused receipts recorded after the target frame's tick are charged; earlier
            // actions are already part of that frame.
            List<Receipt> paid = receipts.getOrDefault(pos, List.of()).stream()
                    .filter(r -> !r.used && r.tick > targetFrame.tick()).toList();
            // Proof means a receipt's source is the desired block, so its outputs are charged
            // instead of a fresh block item.
            boolean proof = paid.stream().anyMatch(r -> r.source != null && r.source.getBlock() == desired.getBlock());
            List<Receipt> relevant = proof ? paid.stream().filter(r -> r.source != null).toList() : paid;
            var costs = new ArrayList<ItemStack>();
            int xp = 0;
            for (Receipt receipt : relevant) {
                costs.addAll(receipt.outputs);
                xp += receipt.xp;
            }
            ItemStack material = ItemStack.EMPTY;
            // If another changed position now holds the desired block, swap it into place instead
            // of recreating the block from material.
            if (!desired.isAir() && current.getBlock() != desired.getBlock() && !proof) {
                BlockPos physical = null;
                for (BlockPos candidate : dirty)
                    if (!candidate.equals(pos) && session.level.getBlockState(candidate).getBlock() == desired.getBlock()
                            && wanted(candidate).getBlock() != desired.getBlock()) { physical = candidate; break; }
                if (physical != null && BlockDestruction.mayChange(session.level, session.owner(), physical)
                        && WorldChanges.relocate(session.level, Map.of(physical, pos, pos, physical), p -> session.covers(p), session.owner(), false)) {
                    // Placed-ownership follows the swapped blocks.
                    boolean wasPlaced = placed.remove(pos), sourcePlaced = placed.remove(physical);
                    if (wasPlaced) placed.add(physical);
                    if (sourcePlaced) placed.add(pos);
                    session.watchContainer(pos);
                    session.watchContainer(physical);
                    current = session.level.getBlockState(pos);
                }
            }
            if (!desired.isAir() && current.getBlock() != desired.getBlock() && !proof) {
                // Blocks without an item form cannot be bought from material and count as
                // unsupported.
                if (desired.getBlock().asItem() == Items.AIR) { unsupported++; continue; }
                material = new ItemStack(desired.getBlock());
                costs.add(material);
            }
            // XP is checked before any items are taken, so a shortfall leaves donors untouched.
            if (!session.canPayXp(xp)) { missingXp++; continue; }
            SimpleContainer escrow = TemporalResources.take(donors, costs);
            // A null escrow means the donors could not cover the costs; nothing is paid for this
            // position.
            if (escrow == null) { resources++; continue; }
            session.payXp(xp);
            if (!material.isEmpty())
                for (int i = 0; i < escrow.getContainerSize(); i++)
                    if (escrow.getItem(i).is(material.getItem())) { material = escrow.getItem(i).copyWithCount(1); break; }
            // When a receipt authorizes restoring the exact desired block, its item supplies the
            // components applied to the restored block.
            if (proof)
                for (int i = 0; i < escrow.getContainerSize(); i++)
                    if (escrow.getItem(i).is(desired.getBlock().asItem())) { material = escrow.getItem(i).copyWithCount(1); break; }
            if (current.getBlock() != desired.getBlock()) {
                // A block replacement is itself a removal action; retain container contents.
                if (session.level.getBlockEntity(pos) instanceof Container container) {
                    var contents = new SimpleContainer(container.getContainerSize());
                    for (int i = 0; i < container.getContainerSize(); i++)
                        contents.setItem(i, container.removeItemNoUpdate(i));
                    session.escrow(contents, true);
                }
                // Placed blocks that are removed return their item to the session escrow.
                if (placed.remove(pos) && !current.isAir() && current.getBlock().asItem() != Items.AIR)
                    session.escrow(new SimpleContainer(new ItemStack(current.getBlock())), true);
                // Clear the old block entity before placing the restored state.
                session.level.removeBlockEntity(pos);
            }
            // Drop scheduled ticks at this position before the restored state is placed.
            BlockSchedule.clear(session.level, Set.of(pos));
            // Restored states are placed with the same update flags as captured blocks.
            session.level.setBlock(pos, desired, BlockPayload.FLAGS);
            BlockEntity blockEntity = session.level.getBlockEntity(pos);
            // Like a player placing the item, restored blocks take the source item's components
            // (for example custom names).
            if (blockEntity != null && !material.isEmpty()) blockEntity.applyComponentsFromItemStack(material);
            // Receipts are marked used only after success, so skipped positions can still use them
            // later.
            for (Receipt receipt : relevant) receipt.used = true;
            session.watchContainer(pos);
        }
        return new Result(resources, missingXp, protectedBlocks, unsupported);
    }
}
