package net.fenvilia.power.hand;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.EventHooks;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

/** Mining plan shared by client prediction and server mutation. Picks the best available hand
    as primary tool and at most one further effective tool as support; support wear is applied
    with {@link #supportWear}. */
public final class HandMining {
	/** Durability stays with this live hand. */
	public record Tool(int hand, ItemStack stack, float progress, boolean harvest, boolean effective) {}

	/** Primary removes/detects the block; one support tool may add progress only. */
	public record Plan(Tool primary, Tool support) {
		/**
		 * Support adds its own progress on top of primary, so the plan mines faster than either
		 * tool alone.
		 */
		public float progress() { return primary.progress() + (support == null ? 0 : support.progress()); }
	}

	public static boolean enabled(Player player) {
		return ExtraHands.count(player) > 0 && !player.isCreative() && !player.isSpectator();
	}

	/** Null when hand mining is disabled, blocked, the player is dead or no hand can mine. */
	public static Plan plan(Player player, BlockState block, BlockGetter level, BlockPos pos) {
		if (!enabled(player) || PreventActionsAbility.blocked(player) || !player.isAlive()) return null;
		ArrayList<Tool> tools = new ArrayList<>(4);
		HandState hands = ExtraHands.state(player);
		// Vanilla-backed hands 2 and 3 are tried first, so on ties after sorting they stay ahead
		// because the sort is stable.
		for (int hand : new int[] { 2, 3, 0, 1 }) {
			if (!ExtraHands.available(player, hand) || hands.useActive[hand]
					|| hands.gunAiming[hand] || hands.reserved(hand)) continue;
			ItemStack stack = HandUseSystem.item(player, hand);
			// Skips a hand that holds the very same stack instance as an earlier hand, so one item
			// is never counted twice; empty hands are never skipped.
			if (!stack.isEmpty() && tools.stream().anyMatch(t -> t.stack() == stack)) continue;
			// Progress and harvest are computed inside a mining context so attribute and item
			// reads resolve to this hand.
			try (HandContext context = HandContext.mining(player, hand)) {
				float progress = block.getDestroyProgress(player, level, pos);
				boolean harvest = !block.requiresCorrectToolForDrops()
						|| EventHooks.doPlayerHarvestCheck(player, block, level, pos);
				boolean effective = !stack.isEmpty() && stack.getDestroySpeed(block) > 1f && harvest;
				// NaN or negative progress drops the hand from the plan entirely.
				if (!Float.isNaN(progress) && progress >= 0f) tools.add(new Tool(hand, stack, progress, harvest, effective));
			}
		}
		// Harvesting hands sort first, then higher progress; reversed applies to the whole
		// comparator so both keys sort descending.
		tools.sort(Comparator.comparing(Tool::harvest).thenComparing(Tool::progress).reversed());
		if (tools.isEmpty()) return null;
		Tool primary = tools.getFirst(), support = null;
		// Support is only chosen when the primary is itself effective, and must be a distinct
		// effective tool with positive progress.
		if (primary.effective()) for (Tool tool : tools) if (tool != primary && tool.effective() && tool.progress() > 0f) {
			support = tool; break;
		}
		return new Plan(primary, support);
	}

	/** Applies mining wear to the support tool if it is still held in its hand. */
	public static void supportWear(ServerPlayer player, Plan plan, BlockState block, BlockPos pos) {
		Tool support = plan.support();
		// Identity check skips wear when the support stack was swapped out or replaced since
		// planning.
		if (support != null && HandUseSystem.item(player, support.hand()) == support.stack()) {
			try (HandContext context = HandContext.mining(player, support.hand())) {
				ItemStack before = support.stack().copy();
				support.stack().mineBlock(player.level(), block, pos, player);
				if (support.stack().isEmpty() && !before.isEmpty())
					EventHooks.onPlayerDestroyItem(player, before, context.hand());
			}
		}
		// State change and menu broadcast run even without a support tool.
		ExtraHands.state(player).changed();
		player.inventoryMenu.broadcastChanges();
	}

	/** Common swing for requested and predicted mining; restarts at most once per 6 ticks. */
	public static void animate(Player player, Plan plan) {
		if (plan == null) return;
		long now = player.level().getGameTime();
		HandState state = ExtraHands.state(player);
		// Restarts at most once per 6 ticks per primary hand, matching the 6-tick swing length in
		// swingProgress.
		if (now - state.mined[plan.primary().hand()] < 6) return;
		state.mined[plan.primary().hand()] = now;
		if (plan.support() != null) state.mined[plan.support().hand()] = now;
		if (!player.level().isClientSide()) state.changed();
	}

	/** Server animates mining only when the client requests it for a block in reach that is
	    currently being mined. */
	public static void request(ServerPlayer player, BlockPos pos) {
		// Server checks reach, the game mode's own mining state and chunk load before trusting the
		// client's position.
		if (!enabled(player) || !player.isWithinBlockInteractionRange(pos, 0)
				|| !((Access) player.gameMode).fenvilia$isMining(pos) || !player.level().hasChunkAt(pos)) return;
		animate(player, plan(player, player.level().getBlockState(pos), player.level(), pos));
	}

	/** Arm-local animation progress in [0, 1), or -1 when the hand is free. */
	public static float swingProgress(Player player, int hand, float partial) {
		float elapsed = player.level().getGameTime() - ExtraHands.state(player).mined[hand] + partial;
		// Gives a fraction of the 6-tick swing; an elapsed of 3 with partial 0 gives 0.5.
		return elapsed >= 0 && elapsed < 6 ? elapsed / 6f : -1f;
	}

	/** Mining swing rotation of one hand around the given axis. */
	public static float angle(Player player, int hand, char axis, boolean left, float partial) {
		float t = swingProgress(player, hand, partial);
		if (t < 0) return 0;
		float swing = (float) Math.sin(t * Math.PI);
		return axis == 'x' ? -85f * swing : axis == 'y' ? (left ? -15 : 15) * swing : 0f;
	}

	/** Implemented by the player's game mode to report whether it is mining the given block. */
	public interface Access { boolean fenvilia$isMining(BlockPos pos); }

	private HandMining() {}
}
