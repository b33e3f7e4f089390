/*
 * Moves pending scheduled block and fluid ticks from one set of positions to another point.
 * capture reads the ticks still waiting at the given positions, chunk by chunk, and stores them
 * per position with delays counted from the current game time. clear deletes those ticks from both
 * the level's tick schedulers and each chunk's own tick containers. place schedules the stored
 * ticks again at a new point, counting their delays from the game time at that moment. capture has
 * to run before clear, because clear throws away the ticks that capture reads.
 */
package net.fenvilia.power.spacetime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * Holds the ticks of one position as saved ticks, which keep a delay relative to the capture time
 * rather than an absolute game time.
 */
record BlockSchedule(List<SavedTick<Block>> blocks, List<SavedTick<Fluid>> fluids) {
  static final BlockSchedule EMPTY = new BlockSchedule(List.of(), List.of());

  /**
   * Both fields are optional with empty-list defaults, so a missing field decodes to an empty
   * list.
   */
  static final Codec<BlockSchedule> CODEC = RecordCodecBuilder.create(i -> i.group(
      SavedTick.codec(BuiltInRegistries.BLOCK.byNameCodec())
          .listOf().optionalFieldOf("blocks", List.of()).forGetter(BlockSchedule::blocks),
      SavedTick.codec(BuiltInRegistries.FLUID.byNameCodec())
          .listOf().optionalFieldOf("fluids", List.of()).forGetter(BlockSchedule::fluids)
  ).apply(i, BlockSchedule::new));

  static Map<BlockPos, BlockSchedule> capture(ServerLevel level, Set<BlockPos> positions) {
    var blocks = new HashMap<BlockPos, List<SavedTick<Block>>>();
    var fluids = new HashMap<BlockPos, List<SavedTick<Fluid>>>();

    var chunks = new HashSet<ChunkPos>();
    // Arithmetic shift gives the chunk coordinate, flooring for negatives: block x 35 falls in
    // chunk 2 and x -1 in chunk -1. The set keeps each chunk once even when many positions share
    // it.
    for (var pos : positions) chunks.add(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    for (var entry : chunks) {
      var chunk = level.getChunk(entry.x(), entry.z());
      long now = level.getGameTime();
      var blockTicks = (LevelChunkTicks<Block>) chunk.getBlockTicks();
      var fluidTicks = (LevelChunkTicks<Fluid>) chunk.getFluidTicks();
      // unpack turns any ticks the chunk still holds in saved form into scheduled ticks, so getAll
      // below also returns ticks that were loaded from disk.
      blockTicks.unpack(now);
      fluidTicks.unpack(now);
      // toSavedTick(now) stores the remaining delay: a tick due at 1050 and read at time 1000 is
      // saved with delay 50.
      blockTicks.getAll()
          .filter(tick -> positions.contains(tick.pos()))
          .forEach(tick -> blocks.computeIfAbsent(tick.pos(), ignored ->
              new ArrayList<>()).add(tick.toSavedTick(now)));
      fluidTicks.getAll()
          .filter(tick -> positions.contains(tick.pos()))
          .forEach(tick -> fluids.computeIfAbsent(tick.pos(), ignored ->
              new ArrayList<>()).add(tick.toSavedTick(now)));
    }

    var result = new HashMap<BlockPos, BlockSchedule>();
    // Entries come from the union of both maps, so a position with only fluid ticks still gets a
    // schedule. Positions with no ticks get no entry at all rather than EMPTY.
    var owners = new HashSet<BlockPos>(blocks.keySet());
    owners.addAll(fluids.keySet());
    for (var pos : owners)
      result.put(pos, new BlockSchedule(
          List.copyOf(blocks.getOrDefault(pos, List.of())),
          List.copyOf(fluids.getOrDefault(pos, List.of()))));
    return result;
  }

  /**
   * Each position is cleared through the level schedulers using a one-block box. Then each chunk's
   * own containers are filtered directly. Marking the chunk unsaved makes the removal part of its
   * next save.
   */
  static void clear(ServerLevel level, Set<BlockPos> positions) {
    for (var pos : positions) {
      var box = new BoundingBox(pos);
      level.getBlockTicks().clearArea(box);
      level.getFluidTicks().clearArea(box);
    }
    var chunks = new HashSet<ChunkPos>();
    for (var pos : positions) chunks.add(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    for (var entry : chunks) {
      var chunk = level.getChunk(entry.x(), entry.z());
      ((LevelChunkTicks<Block>) chunk.getBlockTicks())
          .removeIf(tick -> positions.contains(tick.pos()));
      ((LevelChunkTicks<Fluid>) chunk.getFluidTicks())
          .removeIf(tick -> positions.contains(tick.pos()));
      chunk.markUnsaved();
    }
  }

  /**
   * Each delay counts from the current time, so a tick captured with delay 50 and placed at time
   * 2000 fires at 2050. A fresh sub-tick count orders ticks that share a time and priority. An
   * empty schedule returns early and leaves the chunk unmarked.
   */
  void place(ServerLevel level, BlockPos point) {
    if (blocks.isEmpty() && fluids.isEmpty()) return;
    var chunk = level.getChunkAt(point);
    long now = level.getGameTime();
    for (var tick : blocks)
      chunk.getBlockTicks().schedule(new ScheduledTick<>(tick.type(), point,
          now + tick.delay(), tick.priority(), level.nextSubTickCount()));
    for (var tick : fluids)
      chunk.getFluidTicks().schedule(new ScheduledTick<>(tick.type(), point,
          now + tick.delay(), tick.priority(), level.nextSubTickCount()));
    chunk.markUnsaved();
  }
}
