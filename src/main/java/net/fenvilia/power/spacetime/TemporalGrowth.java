/*
 * Speeds up or rewinds plant growth around an owner by sweeping the 16-block sections near it one
 * block at a time and applying a burst of extra random ticks, or rewind steps, sized to the game
 * time since that section was last visited. The sweep cursors, section list and last-visit times
 * persist between tick calls, so each call resumes where the previous one stopped. They reset
 * whenever the owner moves into another section or the radius changes. A single call stops after
 * 8192 examined blocks, after skipping as many sections as the list holds, or when TemporalWork
 * refuses more work.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.fenvilia.destruction.BlockDestruction;

public final class TemporalGrowth {
	/**
	 * Origins, in block coordinates, of every section in the cube around anchor.
	 */
	private List<BlockPos> sections = List.of();
	/**
	 * Game time of the last pass over each section origin, used to size the next burst.
	 */
	private final Map<BlockPos, Long> passes = new HashMap<>();
	/**
	 * Section coordinates of the owner's position when the section list was built.
	 */
	private BlockPos anchor;
	private int range;
	private int sectionIndex;
	private int blockIndex;
	private long elapsed = 1;

	/**
	 * Forgets the visit times, so each section's next burst is sized as if one tick had passed;
	 * the section list is kept.
	 */
	public void resetClock() {
		passes.clear();
		blockIndex = 0;
		sectionIndex = 0;
		elapsed = 1;
	}

	public void tick(LivingEntity owner, int radius) {
		tick(owner, radius, false);
	}

	public void tick(LivingEntity owner, int radius, boolean reverse) {
		ServerLevel level = (ServerLevel)owner.level();
		if (!BlockDestruction.mobTerrainAllowed(level, owner)) return;
		BlockPos center = owner.blockPosition();
		// Shifting right by 4 floors toward negative infinity, so block x -1 falls in section -1,
		// not 0.
		BlockPos sectionCenter = new BlockPos(center.getX() >> 4, center.getY() >> 4, center.getZ() >> 4);
		if (!sectionCenter.equals(anchor) || range != radius) {
			anchor = sectionCenter;
			range = radius;
			blockIndex = 0;
			sectionIndex = 0;
			passes.clear();
			List<BlockPos> sectionList = new ArrayList<>();
			// Rounds the radius up to whole sections: radius 20 gives 2, a cube of 5×5×5 = 125
			// sections, and radius 0 gives a single section.
			int sectionRadius = (radius + 15) / 16;
			for (int x = -sectionRadius; x <= sectionRadius; x++)
				for (int y = -sectionRadius; y <= sectionRadius; y++)
					for (int z = -sectionRadius; z <= sectionRadius; z++)
						sectionList.add(new BlockPos(sectionCenter.getX() + x << 4, sectionCenter.getY() + y << 4, sectionCenter.getZ() + z << 4));
			sections = List.copyOf(sectionList);
		}
		int speed = level.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
		if (speed <= 0) return;
		int examined = 0;
		int skipped = 0;
		// skipped is not reset after a processed block, so a call ends once it has passed over as
		// many sections as exist.
		while (examined < 8192 && skipped < sections.size() && TemporalWork.scan(level)) {
			BlockPos sectionPos = sections.get(sectionIndex);
			LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.getX() >> 4, sectionPos.getZ() >> 4);
			int chunkSection = level.getSectionIndex(sectionPos.getY());
			// Unloaded chunks, sections outside the world height, and sections whose palette holds
			// no candidate block are skipped whole.
			if (chunk == null || chunkSection < 0 || chunkSection >= chunk.getSectionsCount()
				|| (reverse ? !chunk.getSection(chunkSection).maybeHas(TemporalGrowth::rewindable)
							: !chunk.getSection(chunkSection).isRandomlyTickingBlocks())) {
				advance();
				skipped++;
				continue;
			}
			if (blockIndex == 0) {
				long time = level.getGameTime();
				// On the first block of a pass, the ticks since the previous pass are clamped to
				// 1..1200, with 1 for a first visit: a previous pass at 1000 and now 1600 gives
				// 600.
				elapsed = Math.clamp(time - passes.getOrDefault(sectionPos, time - 1), 1, 1200);
				passes.put(sectionPos, time);
			}
			int index = blockIndex++;
			examined++;
			// The index packs x in its low 4 bits, z in the next 4 and y in the top 4, so 273
			// (0x111) maps to offset (1,1,1).
			BlockPos pos = sectionPos.offset(index & 15, index >> 8 & 15, index >> 4 & 15);
			// After the 4096th block the cursor moves on, so the next iteration or call begins the
			// following section.
			if (blockIndex == 4096) advance();
			// Blocks outside the sphere still count toward the 8192 examined per call.
			if (owner.position().distanceToSqr(pos.getCenter()) > radius * radius
				|| TemporalFields.workRate(level, pos) == 0) continue;
			BlockState state = level.getBlockState(pos);
			if (reverse) {
				if (!rewindable(state) || !TemporalFields.reverseGrowthOwner(owner, pos)) continue;
			} else if (TemporalFields.workRate(level, pos) <= 1 || !state.isRandomlyTicking() || !TemporalFields.growthOwner(owner, pos)) continue;
			// The rate is 299 for randomly ticking blocks and 300 otherwise, which only the
			// reverse path reaches.
			int rate = 300 - (state.isRandomlyTicking() ? 1 : 0);
			// For example, elapsed 600, speed 3 and rate 299 give 538200/4096, about 131.4, capped
			// at 300 ticks.
			double expected = Math.min(300d, (double)elapsed * speed * rate / 4096d);
			int whole = (int)expected;
			// The fraction is rounded up with matching probability, so 131.4 becomes 132 about 40%
			// of the time and averages out.
			if (owner.getRandom().nextDouble() < expected - whole) whole++;
			for (int i = 0; i < whole && TemporalWork.extra(level); i++) {
				// The state is read again each step because a tick or rewind may have changed or
				// removed the block.
				state = level.getBlockState(pos);
				if (reverse) {
					if (!rewindable(state) || TemporalFields.workRate(level, pos) == 0) break;
					BiologicalRewind.randomOpportunity(owner, pos, radius, owner.getRandom());
				} else {
					if (!state.isRandomlyTicking() || TemporalFields.workRate(level, pos) <= 1) break;
					state.randomTick(level, pos, owner.getRandom());
				}
			}
		}
	}

	private static boolean rewindable(BlockState state) {
		Block block = state.getBlock();
		return block instanceof CropBlock || block instanceof NetherWartBlock || block instanceof SaplingBlock || state.is(BlockTags.LOGS);
	}

	private void advance() {
		blockIndex = 0;
		// The list always holds at least one section, so the modulo is defined and the sweep wraps
		// around.
		sectionIndex = (sectionIndex + 1) % sections.size();
	}
}
