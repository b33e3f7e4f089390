/*
 * Tracks how electrical abilities interact with redstone, kept separately for each server level.
 * Redstone blocks drained at intensity above 1 build up Stress, which decays by 3 per tick, and
 * the block is destroyed once stress reaches 1200. deliver creates player leases on redstone
 * components and receivers, recorded in LEASES and indexed in BY_POS and BY_OWNER, and all three
 * must stay in step. A lease not renewed within a tick is dropped by the level tick listener,
 * which refreshes the receiver or clears the remote signal. inputStrength and retainTarget read
 * leases, and register installs the tick and shutdown listeners.
 */
package net.fenvilia.power.electrokinesis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.fenvilia.cybernetics.RemoteRedstone;

/** Redstone interaction: source rates, redstone block burnout stress and signal leases on redstone targets. */
public final class ElectricalRedstone {
	/**
	 * Intensities must be 1 to 5 or indexing fails. Intensity 1 adds nothing and absorbed returns
	 * before reaching it; intensity 5 adds 6, so 200 back-to-back absorptions with no recovery
	 * reach the 1200 burnout.
	 */
	private static final int[] STRAIN = { 0, 2, 3, 4, 6 }; // stress added per absorption, indexed by intensity - 1

	/**
	 * Recoverable stress on a redstone block source. It recovers over time, while sustained
	 * high-intensity draining eventually breaks the block.
	 */
	private static final class Stress {
		/**
		 * value is the stress level, active is the game time of the last absorption, and processed
		 * is when recovery was last applied.
		 */
		int value; long active, processed;
		Stress(long start) { active = start; processed = start; }
		void recover(long now) {
			// Only ticks after both the last absorption and the last recovery count. With active
			// 100, processed 100 and now 110, elapsed is 110 - 101 = 9 and value drops by 27. A
			// block drained every tick never recovers.
			long elapsed = Math.max(0, now - Math.max(active + 1, processed));
			value = (int) Math.max(0, value - elapsed * 3);
			processed = now;
		}
	}
	/**
	 * Keyed weakly by level so that unloaded levels can be collected; also cleared when the server
	 * stops.
	 */
	private static final Map<ServerLevel, Map<net.minecraft.core.BlockPos, Stress>> STRESS = new WeakHashMap<>();

	/**
	 * A player holds at most one lease per position; touched is the game time of the latest
	 * delivery.
	 */
	private record LeaseKey(java.util.UUID owner, BlockPos pos) { }
	private record Lease(BlockPos pos, long touched, boolean receiver) { }
	private static final Map<ServerLevel, Map<LeaseKey, Lease>> LEASES = new WeakHashMap<>();
	/** Secondary indexes of the leases by position and by owner. */
	private static final Map<ServerLevel, Map<BlockPos, Set<LeaseKey>>> BY_POS = new WeakHashMap<>();
	private static final Map<ServerLevel, Map<UUID, Set<LeaseKey>>> BY_OWNER = new WeakHashMap<>();
	/**
	 * Gives an immutable empty set when nothing is indexed, so callers must not modify the result.
	 */
	private static Set<LeaseKey> at(ServerLevel level, BlockPos pos) {
		Map<BlockPos, Set<LeaseKey>> map = BY_POS.get(level);
		return map == null ? Set.of() : map.getOrDefault(pos, Set.of());
	}
	private static Set<LeaseKey> owned(ServerLevel level, UUID owner) {
		Map<UUID, Set<LeaseKey>> map = BY_OWNER.get(level);
		return map == null ? Set.of() : map.getOrDefault(owner, Set.of());
	}

	public static boolean small(BlockState state) {
		return state.getBlock() instanceof RedStoneWireBlock || state.getBlock() instanceof RepeaterBlock
				|| state.getBlock() instanceof ComparatorBlock || state.getBlock() instanceof RedstoneTorchBlock;
	}
	/**
	 * A redstone block yields ElectricalEnergy.transferRate(intensity). Every other block yields
	 * 1000 per signal level, taken as the larger of its component state and the strongest signal
	 * it emits on any side; for example, wire at power 7 gives 7000. Non-sources give 0.
	 */
	public static int sourceRate(ServerLevel level, BlockPos pos, int intensity) {
		BlockState state = level.getBlockState(pos);
		if (state.is(Blocks.REDSTONE_BLOCK)) return ElectricalEnergy.transferRate(intensity);
		int signal = 0;
		if (state.getBlock() instanceof RedStoneWireBlock) signal = state.getValue(RedStoneWireBlock.POWER);
		else if (state.getBlock() instanceof RepeaterBlock) signal = state.getValue(BlockStateProperties.POWERED) ? 15 : 0;
		else if (state.getBlock() instanceof ComparatorBlock) {
			// A missing comparator block entity leaves the signal at 0.
			if (level.getBlockEntity(pos) instanceof ComparatorBlockEntity c) signal = c.getOutputSignal();
		}
		else if (state.getBlock() instanceof RedstoneTorchBlock) signal = state.getValue(RedstoneTorchBlock.LIT) ? 15 : 0;
		if (state.isSignalSource()) for (Direction side : Direction.values())
			signal = Math.max(signal, state.getSignal(level, pos, side));
		return Math.clamp(signal, 0, 15) * 1000;
	}

	public static void absorbed(ServerLevel level, BlockPos pos, int intensity) {
		if (!level.getBlockState(pos).is(Blocks.REDSTONE_BLOCK)) return;
		// Intensity 1 creates no stress, but on an existing entry it applies the recovery owed so
		// far and then marks it active, which pauses further recovery.
		if (intensity == 1) {
			Map<BlockPos, Stress> existing = STRESS.get(level);
			Stress old = existing == null ? null : existing.get(pos);
			if (old != null) { old.recover(level.getGameTime()); old.active = level.getGameTime(); }
			return;
		}
		long now = level.getGameTime();
		Map<BlockPos, Stress> map = STRESS.computeIfAbsent(level, l -> new HashMap<>());
		// Stored as immutable because the caller's position may be mutable.
		Stress stress = map.computeIfAbsent(pos.immutable(), p -> new Stress(now));
		stress.recover(now); stress.active = now; stress.value += STRAIN[intensity - 1];
		// Destroyed without drops, and the entry is removed so a replacement block starts from
		// zero.
		if (stress.value >= 1_200) { level.destroyBlock(pos, false); map.remove(pos); } // burnout consumes the block
	}

	/** Blocks that react to redstone input and get a neighbor update when a lease on them begins or ends. */
	public static boolean receiver(BlockState state) {
		return state.getBlock() instanceof RedstoneLampBlock || state.getBlock() instanceof DoorBlock
				|| state.getBlock() instanceof TrapDoorBlock || state.getBlock() instanceof FenceGateBlock
				|| state.getBlock() instanceof DispenserBlock || state.getBlock() instanceof HopperBlock;
	}
	public static boolean accepts(BlockState state) { return small(state) || receiver(state); }

	/**
	 * Maps a door's upper half to its lower half, so both halves share one lease key and input
	 * position.
	 */
	private static BlockPos inputPos(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
				? pos.below() : pos;
	}

	/** A conducted signal gates a receiver even without a neighboring vanilla redstone source. */
	public static int inputStrength(BlockGetter world, BlockPos pos) {
		if (!(world instanceof ServerLevel level)) return 0;
		Map<LeaseKey, Lease> map = LEASES.get(level);
		// Returns early when there are no traversal hosts and no leases.
		if (!ElectricalTraversal.hasHosts() && (map == null || map.isEmpty())) return 0;
		BlockPos key = inputPos(level, pos);
		// Reads the traversal signal at the queried block and at its input position, and for doors
		// also above it, so either half powers the door.
		int strength = Math.max(ElectricalTraversal.signal(level, pos), ElectricalTraversal.signal(level, key));
		if (level.getBlockState(key).getBlock() instanceof DoorBlock)
			strength = Math.max(strength, ElectricalTraversal.signal(level, key.above()));
		// A receiver lease gives full strength 15 if it was touched in this tick or the previous
		// one; a lease touched at 100 still counts at 101 but not at 102.
		if (map != null && receiver(level.getBlockState(pos))) for (LeaseKey id : at(level, key)) {
			Lease lease = map.get(id);
			if (lease != null && lease.receiver && lease.touched >= level.getGameTime() - 1) return 15;
		}
		return strength;
	}
	public static boolean hasInput(BlockGetter world, BlockPos pos) { return inputStrength(world, pos) > 0; }

	/** Keeps a leased receiver selectable as the hit target while the player's lease on it lasts. */
	public static BlockHitResult retainTarget(ServerPlayer player, BlockHitResult hit, double reach) {
		ServerLevel level = player.level();
		Map<LeaseKey, Lease> map = LEASES.get(level);
		// When the player holds several leases, whichever the hash set yields first is used.
		Lease lease = map == null ? null : owned(level, player.getUUID()).stream().map(map::get)
				.filter(Objects::nonNull).findFirst().orElse(null);
		if (lease == null || !lease.receiver || !level.hasChunkAt(lease.pos)
				|| !receiver(level.getBlockState(lease.pos))) return hit;
		Vec3 start = player.getEyePosition();
		Vec3 end = start.add(player.getLookAngle().scale(reach));
		// A unit block box, extended one block up for doors so that the upper half can also be
		// aimed at.
		AABB box = new AABB(lease.pos);
		if (level.getBlockState(lease.pos).getBlock() instanceof DoorBlock)
			box = box.expandTowards(0, 1, 0);
		Optional<Vec3> point = box.clip(start, end);
		if (point.isEmpty()) return hit;
		// Keeps the original hit when it is nearer than the leased block, with a small tolerance
		// on the squared distances.
		if (hit != null && start.distanceToSqr(hit.getLocation()) < start.distanceToSqr(point.get()) - 1.0E-4) return hit;
		// The synthetic hit always reports the north face and is not inside the block.
		return new BlockHitResult(point.get(), Direction.NORTH, lease.pos, false);
	}

	/** Forces a neighbor update on the receiver, and on the upper half of a door. */
	private static void refreshReceiver(ServerLevel level, BlockPos pos) {
		if (!level.hasChunkAt(pos)) return;
		level.neighborChanged(pos, Blocks.REDSTONE_BLOCK, null);
		if (level.getBlockState(pos).getBlock() instanceof DoorBlock)
			level.neighborChanged(pos.above(), Blocks.REDSTONE_BLOCK, null);
	}

	/** A single delivery replaces the player's other leases; an area delivery adds to them. */
	public static boolean deliver(ServerLevel level, BlockPos pos, Player player) { return deliver(level, pos, player, false); }
	public static boolean deliverArea(ServerLevel level, BlockPos pos, Player player) { return deliver(level, pos, player, true); }
	private static boolean deliver(ServerLevel level, BlockPos pos, Player player, boolean area) {
		BlockState state = level.getBlockState(pos);
		if (!accepts(state)) return false;
		// The receiver test uses the delivered block before the position is remapped to a door's
		// lower half.
		boolean receiver = receiver(state); pos = inputPos(level, pos);
		Map<LeaseKey, Lease> map = LEASES.computeIfAbsent(level, l -> new HashMap<>());
		LeaseKey key = new LeaseKey(player.getUUID(), pos.immutable());
		Set<LeaseKey> owners = owned(level, player.getUUID());
		// A single delivery clears the player's other leases first. Repeating it on the one
		// position the player already holds keeps that lease, while two or more leases, or one
		// elsewhere, are all stopped.
		if (!area && (owners.size() > 1 || !owners.isEmpty() && !owners.contains(key))) stop(level, player.getUUID());
		// Replacing the entry refreshes touched; the indexes are updated only when the key is new.
		Lease previous = map.put(key, new Lease(pos.immutable(), level.getGameTime(), receiver));
		if (previous == null) {
			BY_POS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(key.pos(), p -> new HashSet<>()).add(key);
			BY_OWNER.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(key.owner(), u -> new HashSet<>()).add(key);
		}
		if (receiver) {
			// Receivers get a neighbor update only when the lease is new or was previously not a
			// receiver lease.
			if (previous == null || !previous.receiver) refreshReceiver(level, pos);
		}
		// the remote signal is reasserted every other tick
		else if (previous == null || level.getGameTime() % 2 == 0)
			RemoteRedstone.set(level, pos, player, true, 4, 15);
		return true;
	}
	/**
	 * Removes the lease from all three maps and prunes empty sets and empty per-level maps.
	 */
	private static void stopLease(ServerLevel level, LeaseKey id) {
		Map<LeaseKey, Lease> map = LEASES.get(level); if (map == null) return;
		Lease old = map.remove(id); if (old == null) return;
		Map<BlockPos, Set<LeaseKey>> positions = BY_POS.get(level);
		if (positions != null) {
			Set<LeaseKey> keys = positions.get(id.pos());
			if (keys != null) { keys.remove(id); if (keys.isEmpty()) positions.remove(id.pos()); }
			if (positions.isEmpty()) BY_POS.remove(level);
		}
		Map<UUID, Set<LeaseKey>> owners = BY_OWNER.get(level);
		if (owners != null) {
			Set<LeaseKey> keys = owners.get(id.owner());
			if (keys != null) { keys.remove(id); if (keys.isEmpty()) owners.remove(id.owner()); }
			if (owners.isEmpty()) BY_OWNER.remove(level);
		}
		// Effects are released only when no other player still leases the position and its chunk
		// is loaded. A receiver is refreshed, a small component has its remote signal cleared, and
		// any other block is left alone.
		if (!at(level, old.pos).isEmpty() || !level.hasChunkAt(old.pos)) return;
		if (old.receiver) refreshReceiver(level, old.pos);
		else if (small(level.getBlockState(old.pos))) RemoteRedstone.set(level, old.pos, null, false, 0, 0);
	}
	public static void stop(ServerLevel level, java.util.UUID owner) {
		// Copies the set because stopLease removes from it.
		for (LeaseKey key : new ArrayList<>(owned(level, owner))) stopLease(level, key);
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
			if (!(event.getLevel() instanceof ServerLevel level)) return;
			Map<BlockPos, Stress> map = STRESS.get(level);
			// Drops stress entries whose chunk is unloaded, whose block is no longer a redstone
			// block, or whose stress has fully recovered.
			if (map != null) map.entrySet().removeIf(entry -> {
				if (!level.hasChunkAt(entry.getKey()) || !level.getBlockState(entry.getKey()).is(Blocks.REDSTONE_BLOCK)) return true;
				entry.getValue().recover(level.getGameTime()); return entry.getValue().value == 0;
			});
			Map<LeaseKey, Lease> leases = LEASES.get(level);
			// Expires leases not renewed within the last tick; a lease touched at 100 is stopped
			// in the post-tick at 102, so a held effect needs a delivery every tick.
			if (leases != null) for (LeaseKey id : new ArrayList<>(leases.keySet()))
				if (leases.get(id).touched < level.getGameTime() - 1) stopLease(level, id);
		});
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
			// Leaves no stress or leases behind when the server stops.
			STRESS.clear(); LEASES.clear(); BY_POS.clear(); BY_OWNER.clear();
		});
	}

	private ElectricalRedstone() { }
}
