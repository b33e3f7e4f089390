package net.fenvilia.power.hand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Pins item reads and attribute evaluation to one hand while callbacks are nested. */
public final class HandContext implements AutoCloseable {
	/**
	 * Per-thread stack of nested contexts, linked through previous; close must run in reverse
	 * order of enter or an outer context is lost.
	 */
	private static final ThreadLocal<HandContext> CURRENT = new ThreadLocal<>();
	private HandContext previous;
	public final Player player;
	public final int slot;
	public final boolean melee;
	/** True for a mining context. */
	public boolean mining;
	/** True for a weapon context. */
	public boolean weapon;
	public final boolean render;
	public boolean use;
	/** True only for a bounded active-hand block-interaction lease. */
	public boolean blockInteraction;
	/** Externally-bound hand; items are funneled through callbacks instead of HandState. */
	public boolean external;
	private Function<InteractionHand, ItemStack> source;
	private BiConsumer<InteractionHand, ItemStack> sink;
	private Runnable finish;

	public HandContext(Player player, int slot, boolean melee, boolean render) {
		this(player, slot, melee, render, true);
	}

	private HandContext(Player player, int slot, boolean melee, boolean render, boolean enter) {
		this.player = player;
		this.slot = slot;
		this.melee = melee;
		this.render = render;
		if (enter) enter();
	}

	/** Binds a hand whose item lives outside {@link HandState}; items are read and written
	    through the given callbacks, and {@code finish} runs when the context closes. */
	public static HandContext external(Player player, InteractionHand hand, boolean melee, boolean mining,
			Function<InteractionHand, ItemStack> source, BiConsumer<InteractionHand, ItemStack> sink, Runnable finish) {
		// External hands take slot 2 for the main hand and 3 for the off hand, matching the slots
		// stack() reads from HandUseSystem.
		HandContext c = new HandContext(player, hand == InteractionHand.MAIN_HAND ? 2 : 3, melee, false);
		c.external = true; c.mining = mining;
		c.source = source; c.sink = sink; c.finish = finish;
		return c;
	}

	public ItemStack externalItem(InteractionHand hand) { return source.apply(hand); }

	public void externalSet(InteractionHand hand, ItemStack stack) { sink.accept(hand, stack); }

	/** A rendering-only view of a hand; it does not enter the current context. */
	public static HandContext renderView(Player player, int slot) {
		return new HandContext(player, slot, false, true, false);
	}

	public HandContext enter() {
		// Saves the enclosing context so close can restore it; entering the same instance twice
		// would overwrite this link.
		previous = CURRENT.get();
		CURRENT.set(this);
		return this;
	}

	public static HandContext mining(Player player, int slot) {
		HandContext context = new HandContext(player, slot, false, false);
		context.mining = true;
		return context;
	}

	public static HandContext weapon(Player player, int slot) {
		HandContext context = new HandContext(player, slot, false, false);
		context.weapon = true;
		return context;
	}

	public static HandContext of(Object entity) {
		HandContext c = CURRENT.get();
		// Returns null for any other entity, so a context for one player never leaks into
		// attribute or item reads for another.
		return c != null && c.player == entity ? c : null;
	}

	/** Slot currently selected by the requested contextual hand, or the vanilla slot. */
	public static int inventorySlot(Player player, InteractionHand hand) {
		HandContext c = of(player);
		// Only slots 0 and 1 with use set map to a hotbar slot from HandState; otherwise the off
		// hand reads inventory slot 40 and the main hand the selected slot.
		return c != null && c.use && c.slot >= 0 && c.slot < 2 ? ExtraHands.state(player).hotbarSlot(c.slot)
				: hand == InteractionHand.OFF_HAND ? 40 : player.getInventory().getSelectedSlot();
	}

	/** Live item read while this context is active; callers must not cache the result. */
	public ItemStack stack() {
		if (external) return source.apply(hand());
		// Slots -2 and 3 both read the off hand item and slot 2 the main hand; any other slot
		// indexes HandState directly.
		return slot == -2 || slot == 3
				? HandUseSystem.item(player, 3) : slot == 2 ? HandUseSystem.item(player, 2)
				: ExtraHands.state(player).getItem(slot);
	}

	/** Vanilla hand this slot maps to. */
	public InteractionHand hand() {
		// Slots 0 and 1 follow the left flag of the visual definition; slots 2 and above, apart
		// from 3, count as main hand.
		return slot == -2 || slot == 3 || slot < 2
				&& ExtraHands.visualDefinition(player).hands.get(slot).left()
				? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
	}

	/** Ticks since the hand started its current action, clamped to [0, 72000]. */
	public int elapsed() {
		HandState s = ExtraHands.state(player);
		// Slots below 2 that are not using measure from started, all others from useStarted; for
		// example a game time of 500 with a start at 480 gives 20, and a start after the current
		// time gives 0.
		return Math.clamp(player.level().getGameTime() - (!s.useActive[slot] && slot < 2
				? s.started[slot] : s.useStarted[slot]), 0, 72000);
	}

	/** A concrete modifier baseline which deliberately excludes both tracked hands. */
	public static double withoutHandEquipment(Player player, Holder<Attribute> type) {
		return calculate(player, type, ItemStack.EMPTY);
	}

	public double attribute(Holder<Attribute> type) { return calculate(player, type, stack()); }

	/** Evaluates on a modifier copy so the live attribute stays unchanged. */
	private static double calculate(Player player, Holder<Attribute> type, ItemStack source) {
		AttributeInstance attribute = player.getAttribute(type);
		if (attribute == null) return type.value().getDefaultValue();
		HashSet<Identifier> excluded = new HashSet<>();
		// Modifiers from the held main hand and off hand items are excluded only when the live
		// instance holds an equal modifier under the same id, so unrelated modifiers sharing an id
		// are kept.
		for (EquipmentSlot hand : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND))
			(hand == EquipmentSlot.MAINHAND ? player.getInventory()
					.getItem(player.getInventory().getSelectedSlot()) : player.getOffhandItem())
					.forEachModifier(hand, (holder, modifier) -> {
						if (holder.equals(type) && modifier.equals(attribute.getModifier(modifier.id())))
							excluded.add(modifier.id());
					});
		ArrayList<AttributeModifier> modifiers = new ArrayList<>();
		for (AttributeModifier modifier : attribute.getModifiers()) if (!excluded.contains(modifier.id()))
			modifiers.add(modifier);
		// The source item is always applied as if in the main hand slot, even when this context
		// maps to the off hand.
		source.forEachModifier(EquipmentSlot.MAINHAND, (holder, modifier) -> {
			if (holder.equals(type)) modifiers.add(modifier);
		});
		double base = attribute.getBaseValue();
		// Vanilla order: additions first, then multiplied-base against the summed base, then each
		// multiplied-total compounds; base 1 with +3 add, +0.5 base and +0.5 total gives 4, 6,
		// then 9.
		for (AttributeModifier modifier : modifiers) if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE)
			base += modifier.amount();
		double result = base;
		for (AttributeModifier modifier : modifiers) if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
			result += base * modifier.amount();
		for (AttributeModifier modifier : modifiers) if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
			result *= 1 + modifier.amount();
		return type.value().sanitizeValue(result);
	}

	/** Runs the finish callback and restores the enclosing context. */
	@Override
	public void close() {
		// The finish callback runs before the enclosing context is restored, and the restore sits
		// in finally so a throwing callback still unwinds the thread-local stack.
		try { if (finish != null) finish.run(); }
		finally { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); }
	}
}
