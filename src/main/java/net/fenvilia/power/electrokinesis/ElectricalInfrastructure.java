/*
 * Classifies blocks for the electrical abilities. Conductors are found by a block tag, RF blocks
 * by whether an energy block capability is registered for them, and redstone blocks through
 * RedstoneTargets. detectable accepts any of these unless the block is air, and handler looks up
 * the energy capability only for loaded RF blocks.
 */
package net.fenvilia.power.electrokinesis;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.fenvilia.cybernetics.RedstoneTargets;

/** Predicates for conductor, RF and redstone blocks, and the RF block capability lookup. */
public final class ElectricalInfrastructure {
	private static final TagKey<Block> CONDUCTORS = TagKey.create(Registries.BLOCK,
			Identifier.parse("fenvilia:electrical_conductors"));

	public static boolean conductor(BlockState state) { return state.is(CONDUCTORS); }

	/**
	 * Until the capabilities event fires, every block tests as non-RF. The listener runs at lowest
	 * priority, after higher-priority registrations, and the stored predicate keeps querying that
	 * event object afterwards.
	 */
	private static Predicate<Block> rf = block -> false;
	public static void register(IEventBus bus) {
		bus.addListener(EventPriority.LOWEST, (RegisterCapabilitiesEvent event) -> rf =
				block -> event.isBlockRegistered(Capabilities.Energy.BLOCK, block));
	}
	public static boolean rf(BlockState state) { return rf.test(state.getBlock()); }
	public static boolean redstone(BlockState state) { return RedstoneTargets.detectable(state); }
	public static boolean detectable(BlockState state) {
		return !state.isAir() && (rf(state) || redstone(state) || conductor(state));
	}

	/**
	 * Gives null for an unloaded chunk or a non-RF block, so no chunk is loaded by the lookup;
	 * otherwise it gives the capability for the side, which may itself be null.
	 */
	public static EnergyHandler handler(Level level, BlockPos pos, Direction side) {
		return level.hasChunkAt(pos) && rf(level.getBlockState(pos))
				? level.getCapability(Capabilities.Energy.BLOCK, pos, side) : null;
	}

	private ElectricalInfrastructure() { }
}
