/*
 * Rewinds plant growth one step at a time for an owner entity, only where
 * BlockDestruction.mayChange allows. randomOpportunity rolls a chance whose odds depend on the
 * block type. It resets saplings directly and sends the rest to at. at steps back a crop or nether
 * wart age, or passes a log to tree. tree flood-fills the connected logs and matching leaves, then
 * replaces them with air and saplings. Work is charged through TemporalWork.extra before any block
 * changes.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.mixin.CropGrowthAccess;

/** Rewinds the growth of crops, nether wart, saplings and trees where the owner may change blocks. */
public final class BiologicalRewind {
	private BiologicalRewind() {}

	/** One random-tick roll with each block's own odds; on success the block is rewound. */
	public static boolean randomOpportunity(LivingEntity owner, BlockPos pos, int radius, RandomSource random) {
		// The cast means this only works for an owner in a server level.
		ServerLevel level = (ServerLevel) owner.level();
		if (!level.hasChunkAt(pos)) return false;
		BlockState state = level.getBlockState(pos);
		var block = state.getBlock();
		if (block instanceof CropBlock) {
			// The neighbours within one block must be loaded before the growth speed is read.
			if (!level.isAreaLoaded(pos, 1)) return false;
			// Beetroot gets an extra one-in-three refusal on top of the speed roll.
			if (block instanceof BeetrootBlock && random.nextInt(3) == 0) return false;
			float speed = CropGrowthAccess.fenvilia$speed(state, level, pos);
			// Example: speed 5.0 gives 25/5 = 5, so nextInt(6) succeeds one time in six. Speed 1.0
			// gives one in 26. The int cast truncates the quotient.
			if (random.nextInt((int) (25.0F / speed) + 1) != 0) return false;
		} else if (block instanceof NetherWartBlock) {
			if (random.nextInt(10) != 0) return false;
		} else if (block instanceof SaplingBlock) {
			if (random.nextInt(7) != 0 || !BlockDestruction.mayChange(level, owner, pos)) return false;
			// Saplings skip at, so the work-rate check made there does not apply to them.
			level.setBlock(pos, state.setValue(BlockStateProperties.STAGE, 0), Block.UPDATE_ALL);
			return true;
		} else if (state.is(BlockTags.LOGS)) {
			if (random.nextInt(7) != 0) return false;
		} else return false;
		return at(owner, pos, radius);
	}

	/** Rewind one crop/nether wart age or one connected log tree. */
	public static boolean at(LivingEntity owner, BlockPos pos, int radius) {
		ServerLevel level = (ServerLevel) owner.level();
		// A zero work rate at the position blocks any change, even after a successful roll.
		if (!level.hasChunkAt(pos) || TemporalFields.workRate(level, pos) == 0 ||
				!BlockDestruction.mayChange(level, owner, pos)) return false;
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof CropBlock || state.getBlock() instanceof NetherWartBlock) {
			// Step back the first integer property named "age".
			for (Property<?> property : state.getProperties()) {
				if (property instanceof IntegerProperty age && age.getName().equals("age")) {
					int value = state.getValue(age);
					// Age 0 cannot go lower. Otherwise, for example, age 3 becomes 2.
					if (value <= 0) return false;
					level.setBlock(pos, state.setValue(age, value - 1), Block.UPDATE_ALL);
					return true;
				}
			}
		}
		// A crop with no integer "age" property also ends here, since it is not a log.
		if (!state.is(BlockTags.LOGS)) return false;
		return tree(owner, pos, radius);
	}

	/** Clears one connected log and leaf body and plants its sapling where a log could hold one. */
	private static boolean tree(LivingEntity owner, BlockPos start, int radius) {
		ServerLevel level = (ServerLevel) owner.level();
		Identifier key = BuiltInRegistries.BLOCK.getKey(level.getBlockState(start).getBlock());
		String wood = key.getPath();
		// Only unstripped ids ending in "_log" qualify. For example, oak_log gives species oak,
		// the block oak_sapling and the leaves oak_leaves.
		if (!wood.endsWith("_log") || wood.startsWith("stripped_")) return false;
		String species = wood.substring(0, wood.length() - 4);
		Block sapling = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(key.getNamespace(),
				species.equals("mangrove") ? "mangrove_propagule" : species + "_sapling"));
		// The block registry yields air for an unknown id, so a species without a sapling block
		// stops here.
		if (sapling == Blocks.AIR || !(sapling instanceof SaplingBlock)) return false;
		Block leaves = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(key.getNamespace(), species + "_leaves"));
		Block logs = level.getBlockState(start).getBlock();
		// seen ends up holding exactly the log and leaf positions to clear. roots holds the log
		// positions where the sapling could survive.
		Set<BlockPos> seen = new HashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		List<BlockPos> roots = new ArrayList<>();
		queue.add(start);
		boolean foliage = false;
		while (!queue.isEmpty()) {
			BlockPos pos = queue.removeFirst();
			// A position can be queued from several neighbours; only its first visit counts.
			if (!seen.add(pos)) continue;
			// Each visited position spends one unit of work. Running out aborts before anything is
			// changed.
			if (!TemporalWork.extra(level)) return false;
			// More than 512 blocks, an unloaded chunk, or a block centre beyond radius aborts the
			// whole tree, so a partial tree is never cleared. Radius 8 allows a squared distance
			// of up to 64.
			if (seen.size() > 512 || !level.hasChunkAt(pos) || owner.position().distanceToSqr(pos.getCenter()) > radius * radius)
				return false;
			BlockState state = level.getBlockState(pos);
			if (!state.is(logs) && !state.is(leaves)) {
				// Removing the position from seen keeps it out of the clearing pass.
				seen.remove(pos);
				continue;
			}
			// One protected block or block entity anywhere in the body cancels the whole rewind.
			if (!BlockDestruction.mayChange(level, owner, pos) || level.getBlockEntity(pos) != null) return false;
			foliage |= state.is(leaves);
			if (state.is(logs) && sapling.defaultBlockState().canSurvive(level, pos)) roots.add(pos);
			for (Direction direction : Direction.values()) {
				BlockPos next = pos.relative(direction);
				// Never continue past a possibly unloaded neighbour.
				if (!level.hasChunkAt(next)) return false;
				BlockState neighbor = level.getBlockState(next);
				if ((neighbor.is(logs) || neighbor.is(leaves)) && !seen.contains(next)) queue.add(next);
			}
		}
		// At least one leaf and one root are required, so a bare log column is left alone.
		if (!foliage || roots.isEmpty()) return false;
		// The second charge, one unit per block to clear, is paid in full before any change.
		for (int i = 0; i < seen.size(); i++) if (!TemporalWork.extra(level)) return false;
		// Without the neighbour-update flag, neighbours of the cleared blocks are not notified.
		for (BlockPos pos : seen) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
		for (BlockPos pos : roots) level.setBlock(pos, sapling.defaultBlockState(), Block.UPDATE_ALL);
		return true;
	}
}
