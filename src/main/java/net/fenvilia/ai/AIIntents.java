/*
 * Loads a JSON list of conversation intents from the resource "fenvilia:ai/conversations.json" and
 * compiles each phrase into an anchored regular expression with named placeholders. It then sends
 * player requests to handlers kept in a static map keyed by intent id. Handlers must already be in
 * that map when load runs, because load rejects any id without one. resolve picks the matching
 * phrase with the longest literal text, or falls back to "unsupported". answer then checks the
 * identity's roles, picks a random wording for the identity's personality, and calls the handler.
 * The help handler builds a numbered category menu and returns a Question, so a later reply goes
 * back into help.
 */
package net.fenvilia.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.fenvilia.power.exosuit.DressingMotion;
import net.fenvilia.power.exosuit.SuitParts;
import net.fenvilia.power.exosuit.SuitTelemetry;
import net.fenvilia.power.exosuit.SuitWear;

/** Data-defined AI conversations mapped onto registered handler IDs. */
public final class AIIntents {
	/** Immutable request context passed to a registered intent handler. */
	public record Context(ServerPlayer player, AIEndpoint endpoint, AIIdentity identity, String request, Map<String, String> arguments) {}
	/** Reply text with an optional follow-up question. */
	public record Answer(String text, Question question) { public static Answer text(String text) { return new Answer(text, null); } }
	/** Follow-up that a later reply may answer. */
	public interface Question { boolean accepts(String request); Answer answer(Context context, String request); }
	/** Answers a matched intent using the chosen wording. */
	@FunctionalInterface public interface Handler { Answer answer(Context context, String wording); }
	/** A validated intent loaded from resources. */
	public record Intent(String id, List<Phrase> phrases, Map<AIIdentity.Personality, List<String>> wording) {}

	/**
	 * An empty roles set makes the handler enabled for every identity; otherwise the identity
	 * needs at least one of the listed roles (see enabled).
	 */
	private record Binding(Handler handler, Set<AIIdentity.Kind> roles, String usage) {}

	/**
	 * specificity is the length of the normalized phrase once every brace placeholder is removed;
	 * resolve prefers the higher value, so "count {item} in storage" beats "count {item}" when
	 * both match.
	 */
	private record Phrase(Pattern pattern, List<String> arguments, int specificity) {}

	/**
	 * arguments maps each placeholder name to its stripped captured text.
	 */
	private record Match(Intent intent, Map<String, String> arguments) {}

	/**
	 * A linked map keeps registration order; putIfAbsent in register makes ids unique, and load
	 * accepts only ids already present here.
	 */
	private static final Map<String, Binding> HANDLERS = new LinkedHashMap<>();

	/**
	 * Replaced as a whole, and only after the entire resource has passed validation.
	 */
	private static List<Intent> intents = List.of();

	/**
	 * Section names from the help entry, in file order; after filtering by role, this order sets
	 * the menu numbers.
	 */
	private static Map<String, List<String>> helpTopics = Map.of();

	private static Answer help(Context context, String wording) {
		// "general" is always visible; any other section shows only if the identity has a role
		// whose name equals the topic, ignoring case.
		List<String> topics = helpTopics.keySet().stream()
				.filter(topic -> topic.equals("general") || context.identity().roles().stream().anyMatch(role -> role.name().equalsIgnoreCase(topic)))
				.toList();
		String selected = AIConversations.normalize(context.arguments().getOrDefault("target", ""));
		// A reply of 1 to 99 is taken as a menu number: with topics [general, miner], "2" selects
		// "miner", while "5" becomes "invalid", which is not a section key and so gets the "Choose
		// a category" reply.
		if (selected.matches("[1-9][0-9]?")) {
			int index = Integer.parseInt(selected) - 1;
			selected = index < topics.size() ? topics.get(index) : "invalid";
		}
		// Accepts any known section name, even a hidden one, so that help can explain it is
		// disabled; "back" and "categories" reopen the menu by sending an empty target, and the
		// first wording is carried into every later help reply.
		Question navigation = new Question() {
			public boolean accepts(String answer) {
				return helpTopics.containsKey(answer) || answer.matches("[1-9][0-9]?") || Set.of("back", "categories", "cancel").contains(answer);
			}
			public Answer answer(Context next, String answer) {
				if (answer.equals("cancel")) return Answer.text("Help closed.");
				return AIIntents.help(new Context(next.player(), next.endpoint(), next.identity(), next.request(), Map.of("target", Set.of("back", "categories").contains(answer) ? "" : answer)), wording);
			}
		};
		if (selected.isEmpty()) {
			List<String> lines = new ArrayList<>();
			lines.add("Choose a help category:");
			for (int index = 0; index < topics.size(); index++) lines.add((index + 1) + ". " + title(topics.get(index)));
			lines.add("Reply with its name or number.");
			return new Answer(String.join("\n", lines), navigation);
		}
		// Tells a section that exists but is hidden for this identity's roles apart from a name
		// that is not a section at all.
		if (!topics.contains(selected)) return new Answer(helpTopics.containsKey(selected)
				? "That function is not enabled in this AI identity." : "Choose a category from help.", navigation);
		List<String> lines = new ArrayList<>();
		lines.add(title(selected));
		// Lines may hold {name}, which is replaced with the identity's name.
		for (String line : helpTopics.get(selected)) lines.add(line.replace("{name}", context.identity().name()));
		lines.add("Reply with another category, or back.");
		return new Answer(String.join("\n", lines), navigation);
	}

	/**
	 * Capitalises only the first character, so "general" becomes "General"; the topic must not be
	 * empty.
	 */
	private static String title(String topic) {
		return Character.toUpperCase(topic.charAt(0)) + topic.substring(1);
	}

	/** Registers an always-enabled internal handler. */
	public static void register(String id, Handler handler) { register(id, Set.of(), "", handler); }
	/** Registers an internal handler with an advertised role list. */
	public static void register(String id, Set<AIIdentity.Kind> roles, String usage, Handler handler) {
		// The handler must not be null, and Set.copyOf rejects null roles; a second registration
		// of the same id throws instead of replacing the first.
		if (HANDLERS.putIfAbsent(id, new Binding(Objects.requireNonNull(handler), Set.copyOf(roles), usage)) != null) throw new IllegalArgumentException("Duplicate AI intent " + id);
	}
	/** Returns availability without executing the handler. */
	private static boolean enabled(AIIdentity identity, Binding binding) { return binding.roles.isEmpty() || binding.roles.stream().anyMatch(identity.roles()::contains); }

	/** Compiles one data-authored phrase into a pattern with its declared placeholders. */
	private static Phrase phrase(String source) {
		List<String> arguments = new ArrayList<>();
		// Only these four names become capture groups; any other braced text stays literal in the
		// pattern but still counts as removed when specificity is worked out.
		Matcher placeholder = Pattern.compile("\\{(item|amount|target|name)\\}").matcher(source);
		StringBuilder regex = new StringBuilder("^");
		int cursor = 0;
		while (placeholder.find()) {
			// The literal text before each placeholder is normalized and quoted, so regex
			// characters in phrases match as written; " *" lets the spaces around a placeholder be
			// optional.
			regex.append(Pattern.quote(AIConversations.normalize(source.substring(cursor, placeholder.start())))).append(" *");
			String name = placeholder.group(1);
			arguments.add(name);
			// amount captures digits or the words one to twelve; every other placeholder lazily
			// captures one or more characters up to the next literal part.
			regex.append(name.equals("amount") ? "([0-9]+|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)" : "(.+?)").append(" *");
			cursor = placeholder.end();
		}
		regex.append(Pattern.quote(AIConversations.normalize(source.substring(cursor)))).append("$");
		// The pattern is anchored with ^ and $, so resolve needs the whole request to match.
		return new Phrase(Pattern.compile(regex.toString()), List.copyOf(arguments), AIConversations.normalize(source.replaceAll("\\{[^}]+\\}", "")).length());
	}

	/** Loads built-in conversation data, rejecting unknown handlers and invalid entries. */
	public static void load(MinecraftServer server) {
		try (BufferedReader reader = server.getResourceManager().getResourceOrThrow(Identifier.parse("fenvilia:ai/conversations.json")).openAsReader()) {
			JsonArray root = JsonParser.parseReader(reader).getAsJsonArray();
			List<Intent> next = new ArrayList<>();
			Map<String, List<String>> nextHelp = new LinkedHashMap<>();
			Set<String> ids = new HashSet<>();
			Set<String> normalized = new HashSet<>();
			// A failure in any entry aborts the whole load, because the new lists are installed
			// only after the loop finishes.
			for (JsonElement element : root) {
				JsonObject entry = element.getAsJsonObject(); String id = entry.get("id").getAsString();
				if (!HANDLERS.containsKey(id) || !ids.add(id)) throw new IllegalArgumentException("Unknown/duplicate AI intent " + id);
				// Only the "help" entry supplies sections; each must have from one to ten
				// non-blank lines of at most 240 characters.
				if (id.equals("help") && entry.has("sections")) for (var section : entry.getAsJsonObject("sections").entrySet()) {
					List<String> lines = new ArrayList<>();
					for (JsonElement line : section.getValue().getAsJsonArray()) {
						String text = line.getAsString();
						if (text.isBlank() || text.length() > 240 || lines.size() >= 10) throw new IllegalArgumentException("Invalid AI help section");
						lines.add(text);
					}
					if (lines.isEmpty()) throw new IllegalArgumentException("Empty AI help section");
					nextHelp.put(section.getKey(), List.copyOf(lines));
				}
				List<Phrase> phrases = new ArrayList<>();
				for (JsonElement phrase : entry.getAsJsonArray("phrases")) {
					String source = phrase.getAsString();
					// Phrases are compared as written across all intents, so the same phrase text
					// under two intents is rejected.
					if (source.isBlank() || !normalized.add(source)) throw new IllegalArgumentException("Duplicate/empty AI phrase");
					phrases.add(phrase(source));
				}
				EnumMap<AIIdentity.Personality, List<String>> responses = new EnumMap<>(AIIdentity.Personality.class);
				// Every personality needs a non-empty array of replies of at most 400 characters;
				// a missing array or key makes Gson return null, and the resulting exception is
				// wrapped below like any other invalid entry.
				for (AIIdentity.Personality personality : AIIdentity.Personality.values()) {
					List<String> options = new ArrayList<>();
					for (JsonElement response : entry.getAsJsonObject("responses").getAsJsonArray(personality.name().toLowerCase(Locale.ROOT))) {
						String text = response.getAsString(); if (text.isBlank() || text.length() > 400) throw new IllegalArgumentException("Invalid AI response"); options.add(text);
					}
					if (options.isEmpty()) throw new IllegalArgumentException("Missing AI personality response"); responses.put(personality, List.copyOf(options));
				}
				next.add(new Intent(id, List.copyOf(phrases), Map.copyOf(responses)));
			}
			// resolve needs "unsupported" as its fallback, and these are the core intents the file
			// must define.
			if (!ids.containsAll(Set.of("greeting", "thanks", "farewell", "identity", "help", "status", "unsupported"))) throw new IllegalArgumentException("Missing AI conversation intent");
			intents = List.copyOf(next);
			helpTopics = Collections.unmodifiableMap(new LinkedHashMap<>(nextHelp));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Invalid fenvilia:ai/conversations.json", e);
		}
	}

	/** Resolves to the most specific matching phrase, falling back to the unsupported intent. */
	private static Match resolve(String request) {
		// Leading politeness phrases are stripped repeatedly, and one trailing " please" is
		// removed: "could you please craft torches please" becomes "craft torches". The match is
		// case-sensitive, so only lowercase prefixes are removed.
		request = request.replaceFirst("^(?:(?:please|can you|could you|would you|will you|i would like you to|i want you to|i need you to) +)+", "").replaceFirst(" +please$", "");
		Match selected = null; int specificity = -1;
		for (Intent intent : intents) for (Phrase phrase : intent.phrases) {
			Matcher match = phrase.pattern.matcher(request);
			// Strictly greater means that when specificity ties, the first phrase in file order
			// wins.
			if (match.matches() && phrase.specificity > specificity) {
				Map<String, String> arguments = new LinkedHashMap<>();
				// Group n+1 holds the n-th placeholder in the order it appears in the phrase.
				for (int index = 0; index < phrase.arguments.size(); index++) arguments.put(phrase.arguments.get(index), match.group(index + 1).strip());
				selected = new Match(intent, Map.copyOf(arguments)); specificity = phrase.specificity;
			}
		}
		// orElseThrow fails only if nothing has loaded yet, because load requires an "unsupported"
		// intent.
		return selected != null ? selected : new Match(intents.stream().filter(intent -> intent.id.equals("unsupported")).findFirst().orElseThrow(), Map.of());
	}

	/** Returns the id of the intent a request resolves to. */
	public static String match(String request) { return resolve(request).intent.id; }

	/** Answers a request with its matched handler if enabled for the identity, using a random wording. */
	public static Answer answer(Context context, String request) {
		// The binding cannot be null for a loaded intent, because load accepted only registered
		// ids.
		Match match = resolve(request); Binding binding = HANDLERS.get(match.intent.id);
		if (!enabled(context.identity, binding)) return Answer.text("That function is not enabled in this AI identity.");
		// load guarantees this list is non-empty for every personality, so the random index below
		// is valid.
		List<String> responses = match.intent.wording.get(context.identity.personality());
		// The handler receives the chosen wording; the original request text stays in the
		// Context.
		return binding.handler.answer(new Context(context.player, context.endpoint, context.identity, request, match.arguments),
				responses.get(context.player.getRandom().nextInt(responses.size())));
	}

	/** Whether a request resolves to an intent allowed as a follow-up. */
	public static boolean followUp(String request) {
		// Any request that resolves to an id outside this set, including the "unsupported"
		// fallback and "greeting", is not taken as a follow-up.
		return Set.of("thanks", "help", "status", "identity", "farewell", "count", "locate", "plan", "maximum", "craft", "cancel", "tactical", "hide_hud", "show_hud", "find_biome", "find_structure", "cancel_search", "save_location", "save_waypoint", "waypoint", "clear_waypoint", "list_locations", "forget_location", "hide_materials", "show_materials").contains(match(request));
	}

	private AIIntents() {}

	static {
		// These handlers reply with the chosen wording alone; "identity" also fills in {name} and
		// {roles} from the identity.
		register("greeting", (context, wording) -> Answer.text(wording)); register("thanks", (context, wording) -> Answer.text(wording)); register("farewell", (context, wording) -> Answer.text(wording)); register("identity", (context, wording) -> Answer.text(wording.replace("{name}", context.identity.name()).replace("{roles}", context.identity.roleLabel())));
		register("help", AIIntents::help);
		register("status", (context, wording) -> {
			// An implant endpoint reports planning and inventory crafting; any other endpoint is
			// treated as a terminal and reports on its storage index.
			if (context.endpoint.implant()) return Answer.text(wording + " Implant connected. " + AIUtility.planningStatus(context.player) + AIInventoryCrafting.status(context.player));
			AIStorageIndex index = context.endpoint.terminal().index;
			// Counts only index entries marked as storage, then reports the mapping state: in
			// progress, stopped at the 256-position limit, or complete.
			return Answer.text(wording + " Terminal connected. " + AIUtility.planningStatus(context.player)
					+ index.entries().stream().filter(AIStorageIndex.Entry::storage).count() + " mapped containers; "
					+ (index.mapping() ? "mapping in progress" : index.limited() ? "map incomplete (256-position limit)" : "mapping complete")
					+ "; " + index.unavailable() + " unavailable chunks. " + AITerminalProduction.status(context.endpoint.terminal(), context.player));
		});
		register("unsupported", (context, wording) -> Answer.text(wording));
		// Registers "helmet_open" and "helmet_close"; each lambda captures its own value of open
		// from its loop pass.
		for (boolean open : new boolean[] { true, false }) register("helmet_" + (open ? "open" : "close"), (context, wording) -> {
			// Helmet moves need an implant endpoint that is available, and no suit fitting or
			// dressing motion in progress.
			if (!(context.endpoint.implant() && context.endpoint.available())) return Answer.text("Helmet controls require your connected personal AI.");
			ServerPlayer player = context.player;
			if (SuitWear.fitting(player) || DressingMotion.active(player)) return Answer.text("Wait until the suit fitting is complete.");
			return SuitParts.mask(player, open) ? Answer.text(wording) : Answer.text("I cannot move your helmet mask right now.");
		});
		AIHudLayout.intents();
		// Registers "night_vision_on" and "night_vision_off"; each needs an implant endpoint and
		// sets the suit telemetry flag before confirming.
		for (boolean enabled : new boolean[] { true, false }) register("night_vision_" + (enabled ? "on" : "off"), (context, wording) -> {
			if (!context.endpoint.implant()) return Answer.text("Night vision controls require a personal AI Chip.");
			SuitTelemetry.nightVision(context.player, enabled); return Answer.text("Night vision " + (enabled ? "enabled." : "disabled."));
		});
		// These calls run in the static initializer, so they run once, on first use of the class,
		// before load can check ids against HANDLERS.
		AIUtility.register(); AIWorkPanel.register(); AIAwareness.intents(); AIExplorer.intents();
	}
}
