/*
 * Deals fenvilia:crushing damage. When the target's entity type matches convert_entity, the action
 * arranges for a death caused by that hit to turn the target's drops into a block rectangle.
 * execute puts a Conversion into PENDING for the exact target only while hurtServer runs, so a
 * LivingDropsEvent fired inside that call can find it. The listener added by register then tries
 * place. If placement succeeds, it cancels the drops and runs the conversion actions. Otherwise
 * the normal drops stay.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Deals crushing damage and only replaces the resulting entity with authored blocks. */
public final class CrushingDamageAction extends Action {

	/** Binds the exact entity hurt by this action to its resulting rectangle. */
	private record Conversion(CrushingDamageAction action, DataContext context,
	                          Entity owner) {}

	/**
	 * Uses identity rather than equals, so only the very entity object being hurt matches. Entries
	 * live only for the duration of one hurtServer call in execute.
	 */
	private static final Map<LivingEntity, Conversion> PENDING = new IdentityHashMap<>();

	/** Registers the event path that makes loot-table replacement possible. */
	public static void register() {
		// LOWEST priority makes this run after other drop listeners, and the isCanceled check
		// leaves drops alone once another listener has cancelled them.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDropsEvent event) -> {
			Conversion conversion = PENDING.get(event.getEntity());
			if (conversion == null || event.isCanceled()
					|| !(event.getEntity().level() instanceof ServerLevel level)) return;
			// The rectangle starts at the entity's block position and grows toward positive x and
			// z.
			if (conversion.action.place(level, conversion.owner,
					event.getEntity().blockPosition())) {
				event.setCanceled(true);
				// The actions receive the context captured in execute, not a context built from
				// the dying entity.
				Action.runList(conversion.action.actions, conversion.context);
			}
		});
	}

	/**
	 * damage, convert_entity and block are required; width and depth default to 2 and are capped
	 * at 4 each.
	 */
	public static final MapCodec<CrushingDamageAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Codec.floatRange(0.0F, 10000.0F).fieldOf("damage")
					.forGetter(a -> a.damage),
			Identifier.CODEC.fieldOf("convert_entity")
					.forGetter(a -> a.entityType),
			BlockState.CODEC.fieldOf("block")
					.forGetter(a -> a.block),
			Codec.intRange(1, 4).optionalFieldOf("width", 2)
					.forGetter(a -> a.width),
			Codec.intRange(1, 4).optionalFieldOf("depth", 2)
					.forGetter(a -> a.depth),
			Action.LIST_CODEC.optionalFieldOf("conversion_actions", List.of())
					.forGetter(a -> a.actions)
	).apply(instance, CrushingDamageAction::new));

	private final float damage;
	private final Identifier entityType;
	private final BlockState block;
	private final int width, depth;
	private final List<Action> actions;

	public CrushingDamageAction(float damage, Identifier entityType, BlockState block,
	                            int width, int depth, List<Action> actions) {
		this.damage = damage;
		this.entityType = entityType;
		this.block = block;
		this.width = width;
		this.depth = depth;
		this.actions = List.copyOf(actions);
	}

	@Override public boolean execute(DataContext context) {
		// A server level and a living target are required; a dead target also returns false below.
		if (!(context.getLevel() instanceof ServerLevel level) || context.getLivingEntity() == null)
			return false;
		LivingEntity target = context.getLivingEntity();
		if (!target.isAlive()) return false;
		// May be null. The damage source then has no causing entity, and placement falls back to
		// the target as the acting entity.
		LivingEntity owner = PositionActionsAction.source(context);
		DamageSource source = new DamageSource(level.registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE)
				.getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,
						Identifier.parse("fenvilia:crushing"))), owner);
		// Targets of any other type only take damage and never convert.
		if (!BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).equals(entityType))
			return target.hurtServer(level, source, damage);
		// put returns any earlier entry for this entity, for example from an execute nested inside
		// a drop listener or conversion action. The finally block restores that entry.
		Conversion previous = PENDING.put(target,
				new Conversion(this, context, owner == null ? target : owner));
		try {
			return target.hurtServer(level, source, damage);
		} finally {
			// Runs even if hurtServer throws, so no entry outlives its call.
			if (previous == null) PENDING.remove(target);
			else PENDING.put(target, previous);
		}
	}

	/**
	 * Places in x-major order. For width 2 and depth 2 at (10, 64, 10), the order is (10,64,10),
	 * (10,64,11), (11,64,10) and (11,64,11). The first refusal from BlockDestruction.place removes
	 * every block already placed with removeBlock and returns false, so the rectangle is either
	 * complete or absent.
	 */
	private boolean place(ServerLevel level, Entity owner, BlockPos origin) {
		ArrayList<BlockPos> placed = new ArrayList<>();
		for (int x = 0; x < width; x++)
			for (int z = 0; z < depth; z++) {
				BlockPos pos = origin.offset(x, 0, z);
				if (!BlockDestruction.place(level, owner, pos, block)) {
					for (BlockPos done : placed) level.removeBlock(done, false);
					return false;
				}
				placed.add(pos);
			}
		return true;
	}

	@Override public ActionSerializer<?> getSerializer() {
		return FenviliaAbilities.CRUSHING_DAMAGE.get();
	}

	public static final class Serializer extends ActionSerializer<CrushingDamageAction> {
		@Override public MapCodec<CrushingDamageAction> codec() { return CODEC; }

		@Override public void addDocumentation(
				CodecDocumentationBuilder<Action, CrushingDamageAction> b,
				HolderLookup.Provider p) {
			b.setDescription("Deals crushing damage. A lethal hit on convert_entity replaces "
					+ "its loot with a horizontal width by depth rectangle of block. Placement "
					+ "obeys destruction, Adventure and claim protection. Failed placement rolls "
					+ "back and retains normal loot. conversion_actions run only on success.");
			for (String field : new String[] {
					"damage", "convert_entity", "block", "width", "depth", "conversion_actions"
			}) b.add(field, SettingType.simple("value"), field);
		}
	}
}
