/*
 * Snapshot of one block: its state, optional full block-entity NBT, scheduled ticks and, for
 * frozen ice, the original block with its remaining lifetime. capture builds it or refuses with
 * null, detach clears a position to air, and place rebuilds the block from the snapshot.
 * notifyNeighbors is separate from detach and place.
 */
package net.fenvilia.power.spacetime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TooltipProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;
import net.fenvilia.block.FrozenTerrain;
import net.fenvilia.registry.FenviliaBlocks;

record BlockPayload(BlockState state, Optional<CompoundTag> tag, BlockSchedule ticks, Optional<FrozenTerrain.Original> frozen) {

    /**
     * data and frozen_original may be absent; missing ticks decode as BlockSchedule.EMPTY.
     */
    static final Codec<BlockPayload> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockState.CODEC.fieldOf("state").forGetter(BlockPayload::state),
            CompoundTag.CODEC.optionalFieldOf("data").forGetter(BlockPayload::tag),
            BlockSchedule.CODEC.optionalFieldOf("ticks", BlockSchedule.EMPTY).forGetter(BlockPayload::ticks),
            FrozenTerrain.Original.CODEC.optionalFieldOf("frozen_original").forGetter(BlockPayload::frozen)
    ).apply(instance, BlockPayload::new));
    static final int FLAGS = 818;

    /**
     * Returns null for unbreakable blocks and for block-entity blocks without a live entity. With
     * containerOnly it also rejects anything but a barrel; otherwise it rejects block entities
     * outside the minecraft namespace unless they are TransportStorage. Blocks without a block
     * entity skip both entity checks.
     */
    static BlockPayload capture(ServerLevel level, BlockPos position, boolean containerOnly) {
        var state = level.getBlockState(position);
        if (state.getDestroySpeed(level, position) < 0) return null;
        var entity = level.getBlockEntity(position);
        if (state.hasBlockEntity()) if (entity == null || (containerOnly && !(entity instanceof BarrelBlockEntity))) return null;
        else if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("minecraft") && !(entity instanceof WorldChanges.TransportStorage)) return null;
        Optional<FrozenTerrain.Original> frozen = Optional.empty();
        if (state.is(FenviliaBlocks.ICE_BLOCK.get())) {
            var chunk = level.getChunkAt(position);
            var original = chunk.hasData(FrozenTerrain.ORIGINALS) ? chunk.getData(FrozenTerrain.ORIGINALS).get(Long.toString(position.asLong())) : null;
            // Expiry is stored as ticks remaining, at least 1. Expiring at 1200 with the time at
            // 1000 gives 200, which place adds back to its own current time.
            if (original != null) frozen = Optional.of(new FrozenTerrain.Original(original.state(), Math.max(1, original.expires() - level.getGameTime())));
        }
        // Ticks start empty and are attached later with withTicks.
        return new BlockPayload(state, entity == null ? Optional.empty() : Optional.of(entity.saveWithFullMetadata(level.registryAccess())), BlockSchedule.EMPTY, frozen);
    }

    BlockPayload withTicks(BlockSchedule ticks) {
        return new BlockPayload(state, tag, ticks, frozen);
    }

    /**
     * Builds an item of the block and copies profile, banner, pot and dye components from a
     * reloaded block entity so the display matches.
     */
    ItemStack visualItem(ServerLevel level, BlockPos position) {
        var item = new ItemStack(state.getBlock());
        var element = prepare(level, position);
        if (element != null) {
            var components = element.collectComponents();
            for (DataComponentType<? extends TooltipProvider> component : List.of(DataComponents.PROFILE, DataComponents.BANNER_PATTERNS, DataComponents.POT_DECORATIONS, DataComponents.DYED_COLOR))
                copyVisual(components, component, item);
        }
        return item;
    }

    private static <T> void copyVisual(DataComponentMap source, DataComponentType<T> component, ItemStack destination) {
        var value = source.get(component);
        if (value != null) destination.set(component, value);
    }

    BlockEntity prepare(ServerLevel level, BlockPos position) {
        // Loads from a copy so the stored tag is never changed. Returns null when there is no tag.
        return tag.map(value -> BlockEntity.loadStatic(position, state, value.copy(), level.registryAccess())).orElse(null);
    }

    static void detach(ServerLevel level, BlockPos position) {
        // Air with no block entity is left alone.
        if (level.getBlockState(position).isAir() && level.getBlockEntity(position) == null) return;
        if (level.getBlockState(position).is(FenviliaBlocks.ICE_BLOCK.get())) FrozenTerrain.forget(level, position);
        // The contents are emptied and transport resources released before the block entity is
        // removed and the position set to air.
        if (level.getBlockEntity(position) instanceof Container container) container.clearContent();
        if (level.getBlockEntity(position) instanceof WorldChanges.TransportStorage storage) storage.relinquishTransportedResources();
        level.removeBlockEntity(position);
        level.setBlock(position, Blocks.AIR.defaultBlockState(), FLAGS);
    }

    void place(ServerLevel level, BlockPos position, BlockEntity element) {
        // An air payload with no entity only replays its scheduled ticks.
        if (state.isAir() && element == null) {
            ticks.place(level, position);
            return;
        }
        // The block entity is set after the state, then marked changed and synced to clients. The
        // frozen original is then re-registered with an absolute expiry and a tick scheduled at
        // that time.
        level.setBlock(position, state, FLAGS);
        if (element != null) {
            level.setBlockEntity(element);
            element.setChanged();
            level.sendBlockUpdated(position, state, state, Block.UPDATE_CLIENTS);
        }
        ticks.place(level, position);
        frozen.ifPresent(value -> {
            var expires = level.getGameTime() + value.expires();
            FrozenTerrain.remember(level, position, new FrozenTerrain.Original(value.state(), expires));
            level.getChunkAt(position).getBlockTicks().schedule(new ScheduledTick<>(state.getBlock(), position, expires, TickPriority.NORMAL, level.nextSubTickCount()));
        });
    }

    /**
     * Neighbour and comparator updates are sent here, separately from detach and place.
     */
    static void notifyNeighbors(ServerLevel level, BlockPos position) {
        var state = level.getBlockState(position);
        level.updateNeighborsAt(position, state.getBlock());
        if (state.hasAnalogOutputSignal()) level.updateNeighbourForOutputSignal(position, state.getBlock());
    }
}
