/*
 * Turns registry-defined serum research pieces into per-player formula items. It finds which piece
 * a source stack satisfies and gives each player a random reagent for each serum piece. It then
 * stamps processed results with a formula component that carries the serum, piece, researcher UUID
 * and a seal. Reagent discoveries live in the player's REAGENTS attachment, keyed by serum/piece.
 * `process` writes the seal there, and `authentic` later compares it with the seal on the stack.
 * Parsed result templates are cached per RegistryAccess, so each piece's JSON is decoded once per
 * registry context.
 */
package net.fenvilia.research;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.fenvilia.genetics.BloodSample;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

public final class FormulaResearch {
	/**
	 * Keyed weakly by RegistryAccess, so a discarded registry context can drop its parsed
	 * templates; the inner map is keyed by the Piece value.
	 */
	private static final Map<RegistryAccess, Map<SerumResearch.Piece, ItemStack>> RESULTS = new WeakHashMap<>();

	private FormulaResearch() {
	}

	public static List<RegistryEntries.Serum> initialSerums() {
		return FenviliaRegistries.SERUMS.entries().values().stream()
			.filter(s -> s.research().mode() == SerumResearch.Mode.INITIAL)
			.toList();
	}

	/**
	 * Initial serums come first, then fixed-reagent ones, each group in the registry map's
	 * iteration order; the returned list is immutable.
	 */
	public static List<RegistryEntries.Serum> stationSerums() {
		var values = new ArrayList<>(initialSerums());
		FenviliaRegistries.SERUMS.entries().values().stream()
			.filter(s -> s.research().mode() == SerumResearch.Mode.FIXED_REAGENT)
			.forEach(values::add);
		return List.copyOf(values);
	}

	/**
	 * Returns the first station serum the stack qualifies for, so an initial serum wins over a
	 * fixed-reagent one when both match. Initial serums test their pieces, which rejects stacks
	 * that already carry a formula; the others use PhysicalResearch.matchesSample. Returns null
	 * for an empty stack or when nothing matches.
	 */
	public static RegistryEntries.Serum stationSerum(ItemStack source) {
		if (source.isEmpty()) return null;
		return stationSerums().stream()
			.filter(s -> s.research().mode() == SerumResearch.Mode.INITIAL ? piece(s, source) != null : PhysicalResearch.matchesSample(source, s))
			.findFirst().orElse(null);
	}

	/**
	 * Builds a display stack for a piece: the source item, plus the entity type in custom data and
	 * a matching name when one is required, plus a potion carrying the required effect.
	 */
	public static ItemStack sourceExample(SerumResearch.Piece piece) {
		var stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(piece.sourceItem())));
		if (!piece.sourceEntityType().isEmpty()) {
			var data = new CompoundTag();
			data.putString("SourceEntityType", piece.sourceEntityType());
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
			stack.set(DataComponents.CUSTOM_NAME, sourceName(stack, piece));
		}
		if (piece.sourceEffect().isEmpty()) return stack;
		var potion = BuiltInRegistries.POTION.stream()
			.filter(p -> p.getEffects().stream()
				.anyMatch(e -> BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).toString().equals(piece.sourceEffect())))
			.sorted(Comparator.comparingInt((Potion p) -> {
				var path = BuiltInRegistries.POTION.getKey(p).getPath();
				return path.startsWith("long_") || path.startsWith("strong_") ? 1 : 0;
			}).thenComparing(p -> BuiltInRegistries.POTION.getKey(p).toString()))
			.findFirst();
		potion.ifPresent(p -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(BuiltInRegistries.POTION.wrapAsHolder(p))));
		return stack;
	}

	/**
	 * Checks the item id, then the entity type via BloodSample.sourceType, then, only if an effect
	 * is required, that some effect in the potion contents has that id. An empty entity type or
	 * effect string means no requirement.
	 */
	public static boolean matches(ItemStack stack, SerumResearch.Piece piece) {
		if (stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(piece.sourceItem())) return false;
		if (!piece.sourceEntityType().isEmpty() && !piece.sourceEntityType().equals(BloodSample.sourceType(stack))) return false;
		if (piece.sourceEffect().isEmpty()) return true;
		var contents = stack.get(DataComponents.POTION_CONTENTS);
		if (contents == null) return false;
		for (var effect : contents.getAllEffects())
			if (BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString().equals(piece.sourceEffect()))
				return true;
		return false;
	}

	public static SerumResearch.Piece piece(RegistryEntries.Serum serum, ItemStack source) {
		// A processed formula is never treated as a source sample.
		if (source.has(ResearchComponents.FORMULA.get())) return null;
		return serum.research().pieces().stream().filter(p -> matches(source, p)).findFirst().orElse(null);
	}

	/**
	 * E.g. serum "a" and piece "b" give "a/b", the key used in the REAGENTS attachment.
	 */
	public static String key(String serum, String piece) {
		return serum + "/" + piece;
	}

	/**
	 * Returns the stored discovery while its item id still resolves to a registered non-air item;
	 * otherwise it picks a random item from the piece's reagent tag and saves it. Sorting the pool
	 * by id makes the pick depend only on the random roll, not on tag order. Returns null and
	 * saves nothing when the tag yields no non-air items.
	 */
	public static ReagentDiscovery discovery(ServerPlayer player, String serum, SerumResearch.Piece piece) {
		var old = player.getData(ResearchData.REAGENTS).get(key(serum, piece.id()));
		var existing = old == null ? null : Identifier.tryParse(old.item());
		if (existing != null && BuiltInRegistries.ITEM.containsKey(existing) && BuiltInRegistries.ITEM.getValue(existing) != Items.AIR)
			return old;
		var pool = BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, Identifier.parse(piece.reagentTag()))).stream()
			.flatMap(named -> named.stream())
			.filter(h -> h.value() != Items.AIR)
			.map(h -> BuiltInRegistries.ITEM.getKey(h.value()).toString())
			.sorted()
			.toList();
		if (pool.isEmpty()) return null;
		// New discoveries start unsolved and without a seal.
		var fresh = new ReagentDiscovery(pool.get(player.getRandom().nextInt(pool.size())), List.of(), false, "");
		save(player, serum, piece.id(), fresh);
		return fresh;
	}

	public static void save(ServerPlayer player, String serum, String piece, ReagentDiscovery discovery) {
		// Copies the attachment map, adds or replaces the entry, and stores an immutable copy, so
		// the earlier map instance is never changed; Map.copyOf rejects null values.
		var values = new HashMap<>(player.getData(ResearchData.REAGENTS));
		values.put(key(serum, piece), discovery);
		player.setData(ResearchData.REAGENTS, Map.copyOf(values));
	}

	/**
	 * Throws unless the source satisfies the piece. The discovery is then marked solved; an
	 * existing seal is kept only if it was already solved with a non-empty seal, otherwise a fresh
	 * random UUID becomes the seal. The result is one unit of the source when the piece has no
	 * result, else a copy of the cached template.
	 */
	public static ItemStack process(ServerPlayer player, RegistryEntries.Serum serum, SerumResearch.Piece piece, ItemStack source, ReagentDiscovery discovery) {
		if (!matches(source, piece)) throw new IllegalArgumentException("Formula source does not meet its registry requirements");
		var solved = new ReagentDiscovery(discovery.item(), discovery.revealed(), true,
			discovery.solved() && !discovery.seal().isEmpty() ? discovery.seal() : UUID.randomUUID().toString());
		save(player, serum.id(), piece.id(), solved);
		var result = piece.result() == null ? source.copyWithCount(1) : resultTemplate(player, piece).copy();
		result.set(ResearchComponents.FORMULA.get(), new ResearchComponents.Formula(serum.id(), piece.id(), player.getUUID().toString(), solved.seal()));
		// The name is built from a copy stripped of its custom name, so a source renamed by
		// sourceExample or by a player shows its base hover name.
		var namedSource = source.copy();
		namedSource.remove(DataComponents.CUSTOM_NAME);
		result.set(DataComponents.CUSTOM_NAME, Component.translatable("gui.fenvilia.research.formula",
			serum.name(), piece.result() == null ? sourceName(namedSource, piece) : result.getHoverName()));
		return result;
	}

	/**
	 * Parses piece.result() as JSON with the player's registry context and caches the stack. A
	 * parse error, or a stack that is empty or not exactly one item, throws and caches nothing;
	 * callers copy the template before changing it.
	 */
	private static ItemStack resultTemplate(ServerPlayer player, SerumResearch.Piece piece) {
		return RESULTS.computeIfAbsent(player.registryAccess(), ignored -> new HashMap<>()).computeIfAbsent(piece, ignored -> {
			var result = ItemStack.CODEC.parse(player.registryAccess().createSerializationContext(JsonOps.INSTANCE), piece.result()).getOrThrow();
			if (result.isEmpty() || result.getCount() != 1) throw new IllegalArgumentException("Invalid formula result");
			return result;
		});
	}

	/**
	 * With no result template, a processed stack is a copy of the source, so the source check
	 * applies. Otherwise the item must match and every component in the template's patch must
	 * equal the stack's value. A removed component compares as null, and extra components on the
	 * stack, such as the formula, are ignored.
	 */
	public static boolean matchesResult(ServerPlayer player, ItemStack stack, SerumResearch.Piece piece) {
		if (piece.result() == null) return matches(stack, piece);
		var template = resultTemplate(player, piece);
		if (!stack.is(template.getItem())) return false;
		for (var entry : template.getComponentsPatch().entrySet()) {
			// The processed result gets its own custom name, so that component is not compared.
			if (entry.getKey() == DataComponents.CUSTOM_NAME) continue;
			if (!Objects.equals(entry.getValue().orElse(null), stack.get(entry.getKey()))) return false;
		}
		return true;
	}

	/**
	 * E.g. a blood item whose piece names minecraft:zombie yields the blood_source text with the
	 * item's name and the zombie's description; an unregistered type falls back to its id as
	 * literal text.
	 */
	private static Component sourceName(ItemStack source, SerumResearch.Piece piece) {
		if (piece.sourceEntityType().isEmpty()) return source.getHoverName();
		var id = Identifier.parse(piece.sourceEntityType());
		var name = BuiltInRegistries.ENTITY_TYPE.containsKey(id)
			? BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescription()
			: Component.literal(id.toString());
		return Component.translatable("gui.fenvilia.research.blood_source", source.getHoverName(), name);
	}

	/**
	 * A stack passes only if its formula names this player, serum and piece, and the player's
	 * saved discovery is solved with a non-empty seal equal to the stack's. The stack must also
	 * still match the piece result. Reprocessing a solved discovery keeps its seal, so earlier
	 * formula stacks stay valid; an unknown serum id throws from orElseThrow.
	 */
	public static boolean authentic(ServerPlayer player, ItemStack stack, String serum, String piece) {
		var formula = stack.get(ResearchComponents.FORMULA.get());
		if (formula == null || !formula.researcher().equals(player.getUUID().toString())
				|| !formula.serum().equals(serum) || !formula.piece().equals(piece)) return false;
		var known = player.getData(ResearchData.REAGENTS).get(key(serum, piece));
		var definition = FenviliaRegistries.SERUMS.byId(serum).orElseThrow().research().pieces().stream()
			.filter(p -> p.id().equals(piece)).findFirst().orElse(null);
		return known != null && known.solved() && !known.seal().isEmpty()
			&& known.seal().equals(formula.seal()) && definition != null && matchesResult(player, stack, definition);
	}
}
