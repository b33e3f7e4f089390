/*
 * Routes each server chat line, or a query relayed from a remote terminal, through one shared
 * Service that decides whether the text is meant for an AI endpoint near the player.
 * Service.receive tries these in order: a pending numbered choice, a spoken name with an optional
 * greeting or thanks, the name of a remembered AI that is no longer reachable, and a follow-up to
 * a recent session. Anything else returns an ordinary Reply and stays public chat. The shared
 * state is a set of per-player sessions, at most eight lasting sixty seconds each, plus at most
 * one pending choice per player. respond refreshes a session, complete stores an answer's
 * follow-up question, and server start, server stop and logout reset the state.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/// Server-chat routing for the passive terminal wakeword.
///
/// A broadcast is consumed only when the player names a currently reachable
/// AI, answers a numbered designation choice, or continues that AI's recent
/// context. Unrelated public chat therefore continues to Vanilla untouched.
public final class AIConversations {
    /**
     * Lifetime of a session and of a pending choice: each is dropped once now reaches its until
     * time, set 60 seconds ahead.
     */
    public static final long CONTEXT_MS = 60_000;

    private AIConversations() {
    }

    /// Lowercases the text, drops periods and collapses every other run of
    /// characters that are neither letters nor digits into a single space.
    public static String normalize(String text) {
        // Example: "Hey, A.I. Nova!" becomes "hey ai nova"; periods are removed before the
        // separator pass, so an abbreviation does not split into single letters.
        return SEPARATORS.matcher(text.toLowerCase(Locale.ROOT)
                        .replace(".", ""))
                .replaceAll(" ")
                .strip();
    }
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    public static void register() {
        // Sessions are cleared before intents load, so no context from a previous server run
        // reaches the new one.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> {
            SERVICE.clear();
            AIIntents.load(event.getServer());
        });
        // Runs ahead of other chat listeners so a consumed line can be cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AIConversations::onChat);
        // Logout drops the player's sessions and pending choice, so a reconnect starts with no
        // context.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                SERVICE.forget(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SERVICE.clear());
    }

    /**
     * remember replaces any session for the same owner and identity and gives it a fresh 60 second
     * window.
     */
    public static void complete(AIEndpoint endpoint, AIIntents.Answer answer) {
        // Keep a pending follow-up question so the player's next reply can answer it.
        if (answer.question() != null) SERVICE.remember(endpoint, answer.question());
        AIAwareness.notify(endpoint.player(), endpoint, answer.text());
    }

    /// Handles a request relayed from a remote terminal; a consumed reply is
    /// sent straight to the player.
    public static void remoteRequest(net.minecraft.server.level.ServerPlayer player,
                                     String query) {
        // Unlike onChat, there is no AIRemote deferral and no presentation signal here, and an
        // ordinary reply is silently dropped.
        AIConversations.Reply reply = SERVICE.receive(player, query, Util.getMillis());
        if (reply.consumed()) player.sendSystemMessage(reply.message());
    }

    public static void onChat(ServerChatEvent event) {
        // A listener at the same priority may already have cancelled the line; in that case it is
        // left alone.
        if (event.isCanceled()) return;
        // AIRemote gets the line first; if it claims the line, the line is hidden from public chat
        // and not routed here.
        if (AIRemote.defer(event.getPlayer(), event.getRawText())) {
            event.setCanceled(true);
            return;
        }
        AIConversations.Reply reply = SERVICE.receive(event.getPlayer(), event.getRawText(),
                Util.getMillis());
        if (reply.consumed) {
            event.setCanceled(true);
            event.getPlayer().sendSystemMessage(reply.message);
            // Only replies built by respond carry an identity; notices have none and skip the
            // presentation signal.
            if (reply.identity != null)
                AIPresentation.signal(event.getPlayer(), reply.identity, reply.message.getString(),
                        reply.implant);
        }
    }

    /**
     * consumed means the line was handled and must not reach public chat; identity and implant are
     * set only when an AI actually spoke.
     */
    public record Reply(boolean consumed, Component message, AIIdentity identity, boolean implant) {
        public Reply(boolean consumed, Component message) {
            this(consumed, message, null, false);
        }

        static Reply ordinary() {
            return new Reply(false, Component.empty());
        }
    }

    /**
     * Owner plus identity id, so the same AI reached through different terminals or the implant
     * shares one session.
     */
    public record Key(UUID owner, UUID identity) {
    }

    /**
     * name lets a remembered AI be recognized after it goes out of reach, ref pins the exact
     * endpoint last used, and question, when set, can claim the next reply.
     */
    private record Session(String name, long until, AIEndpoint.Ref ref, AIIntents.Question question) {
    }

    private record Choice(AIEndpoint.Ref ref) {
    }

    /**
     * request is the text to answer once a number is picked, and choices keep the order shown to
     * the player.
     */
    private record Pending(long until, String request, List<Choice> choices) {
    }

    public static final class Service {
        /**
         * Past this count, the oldest entry in insertion order is evicted.
         */
        private static final int MAX_PER_PLAYER = 8;

        /**
         * LinkedHashMap keeps insertion order, so the first key is always the next one evicted.
         */
        private final Map<UUID, LinkedHashMap<Key, Session>> sessions = new HashMap<>();
        /**
         * At most one outstanding numbered choice per player; a new ask replaces it.
         */
        private final Map<UUID, Pending> pending = new HashMap<>();

        /**
         * put on an existing key keeps its old position in the map, so unlike in respond a
         * refreshed session is not moved to the newest slot here.
         */
        private void remember(AIEndpoint endpoint, AIIntents.Question question) {
            LinkedHashMap<Key, Session> memory = sessions.computeIfAbsent(
                    endpoint.player().getUUID(), ignored -> new LinkedHashMap<>());
            memory.put(key(endpoint), new Session(endpoint.identity().name(),
                    Util.getMillis() + CONTEXT_MS, endpoint.ref(), question));
            while (memory.size() > MAX_PER_PLAYER) memory.remove(memory.keySet().iterator().next());
        }

        private static Key key(AIEndpoint endpoint) {
            return new Key(endpoint.ref().owner(), endpoint.identity().id());
        }

        private static Choice choice(AIEndpoint endpoint) {
            return new Choice(endpoint.ref());
        }

        /**
         * Compares full refs, so the same AI on another terminal or in another dimension does not
         * count as the chosen one.
         */
        private static boolean same(AIEndpoint endpoint, Choice choice) {
            return endpoint.ref().equals(choice.ref);
        }

        private static Reply notice(String text) {
            return new Reply(true, Component.literal("[AI] " + text).withColor(0xB9C8CE));
        }

        /**
         * All expiry checks and all new deadlines in one call use this single now value.
         */
        public Reply receive(ServerPlayer player, String raw, long now) {
            // Null lines and lines over 256 characters always pass through as public chat.
            if (raw == null || raw.length() > 256) return Reply.ordinary();
            String text = normalize(raw);
            // all includes unreachable endpoints, so naming an unavailable AI gets a notice
            // instead of reaching chat; available drives numbered choices and follow-ups.
            List<AIEndpoint> all = AIEndpoint.nearby(player);
            List<AIEndpoint> available = all.stream().filter(AIEndpoint::available).toList();
            LinkedHashMap<Key, Session> memory = sessions.computeIfAbsent(
                    player.getUUID(), ignored -> new LinkedHashMap<>());
            // Expired sessions are purged before any matching, so they cannot claim a reply.
            memory.entrySet().removeIf(entry -> entry.getValue().until <= now);
            Pending question = pending.get(player.getUUID());
            if (question != null && question.until <= now) {
                pending.remove(player.getUUID());
                question = null;
            }

            // Only while a choice is pending are 1 to 99, cancel, yes and no intercepted; any
            // other text falls through to normal routing and leaves the choice in place.
            if (question != null && (text.matches("[1-9][0-9]?") || text.equals("cancel")
                    || text.equals("yes") || text.equals("no"))) {
                if (text.equals("cancel") || text.equals("no")) {
                    pending.remove(player.getUUID());
                    return notice("Selection cancelled.");
                }
                if (text.equals("yes")) return notice("Please choose the numbered AI or terminal.");
                // Example: with three choices, "2" selects index 1, while "5" gives index 4, which
                // is out of range and leaves the choice pending for another try.
                int selected = Integer.parseInt(text) - 1;
                if (selected < 0 || selected >= question.choices.size())
                    return notice("Choose a number from the list, or say cancel.");
                Choice chosen = question.choices.get(selected);
                String pendingRequest = question.request;
                // The choice is cleared before the lookup, so an AI that has gone away does not
                // keep it open.
                pending.remove(player.getUUID());
                Optional<AIEndpoint> endpoint = available.stream()
                        .filter(candidate -> same(candidate, chosen)).findFirst();
                return endpoint.map(value -> respond(player, value, pendingRequest, now, memory))
                        .orElseGet(() -> notice("That AI is no longer available. Check range and access."));
            }

            // A name, optionally after a greeting, or "thanks <name>" addresses an
            // AI; only endpoints matching the longest address are kept.
            String designation = "";
            String designatedRequest = "";
            ArrayList<AIEndpoint> designated = new ArrayList<>();
            // The longest matching address wins whatever the terminal order: with AIs named nova
            // and nova prime, "nova prime status" first matches nova with request "prime status",
            // then nova prime replaces it with request "status" and clears the earlier match.
            for (AIEndpoint terminal : all) {
                String name = normalize(terminal.identity().name());
                // The thanks form must be the whole line, and it fixes the request to thanks.
                if (text.equals("thanks " + name) || text.equals("thank you " + name)) {
                    if (name.length() > designation.length()) {
                        designation = name;
                        designatedRequest = "thanks";
                        designated.clear();
                    }
                    if (name.equals(designation)) designated.add(terminal);
                    continue;
                }
                // The empty greeting is tried first, and break stops at the first greeting that
                // matches, so each terminal is added at most once.
                for (String greeting : List.of("", "hey ", "hello ", "hi ")) {
                    String prefix = greeting + name;
                    if (!text.equals(prefix) && !text.startsWith(prefix + " ")
                            || prefix.length() < designation.length()) continue;
                    if (prefix.length() > designation.length()) {
                        designation = prefix;
                        designatedRequest = text.substring(prefix.length()).strip();
                        designated.clear();
                    }
                    if (prefix.length() == designation.length()) designated.add(terminal);
                    break;
                }
            }
            if (!designated.isEmpty()) {
                // A bare name with no request is answered as hello.
                String request = designatedRequest.isEmpty() ? "hello" : designatedRequest;
                // When AIRemote routes this request and the player's remote terminal is among the
                // named ones, that terminal alone answers, provided contact succeeds.
                if (AIRemote.routed(request)) {
                    AITerminal remotePortable = AIRemote.terminal(player);
                    if (remotePortable != null && designated.stream()
                            .anyMatch(endpoint -> endpoint.terminal() == remotePortable))
                        return remotePortable.contact(player)
                                ? respond(player, new AIEndpoint(player, remotePortable), request, now, memory)
                                : notice("That AI terminal is unavailable. Check EMP and access.");
                }
                // distinct uses record equality on player and terminal, dropping repeated entries
                // for the same terminal.
                List<AIEndpoint> permitted = designated.stream().filter(AIEndpoint::available).distinct().toList();
                if (permitted.isEmpty()) return notice("That AI is unavailable. Check access, EMP and contact range.");
                LinkedHashMap<Key, AIEndpoint> identities = new LinkedHashMap<>();
                for (AIEndpoint value : permitted) identities.putIfAbsent(key(value), value);
                // Different AIs that share the spoken name must be told apart by number.
                if (identities.size() > 1) return ask(player, permitted, request, now);
                Key key = key(permitted.getFirst());
                // When one AI sits on several terminals, the terminal from its live session is
                // preferred if it is still reachable.
                Session current = memory.get(key);
                Optional<AIEndpoint> sticky = current == null ? Optional.empty() : permitted.stream()
                        .filter(value -> value.ref().equals(current.ref)).findFirst();
                if (sticky.isPresent()) return respond(player, sticky.get(), request, now, memory);
                // Without such a session, several terminals of one AI are offered as a choice,
                // except for greeting, thanks, farewell, identity and help, which the first
                // terminal answers.
                if (permitted.size() > 1
                        && !Set.of("greeting", "thanks", "farewell", "identity", "help")
                        .contains(AIIntents.match(request))) return ask(player, permitted, request, now);
                return respond(player, permitted.getFirst(), request, now, memory);
            }

            // Naming a remembered AI that is no longer reachable gets a notice
            // instead of passing through as public chat.
            for (Session last : memory.values()) {
                // Only names matching no nearby endpoint get here, because any nearby match
                // returned above; the thanks form is not checked.
                for (String prefix : List.of("", "hey ", "hello ", "hi ")) {
                    String name = prefix + normalize(last.name);
                    if (text.equals(name) || text.startsWith(name + " "))
                        return notice("That AI is no longer in contact range or access is unavailable.");
                }
            }

            // A line counts as a follow-up if it is a generic follow-up phrase or if some live
            // session's question accepts it.
            boolean followUp = AIIntents.followUp(text)
                    || memory.values().stream()
                    .anyMatch(value -> value.question != null && value.question.accepts(text));
            if (!followUp) return Reply.ordinary();
            ArrayList<AIEndpoint> followUps = new ArrayList<>();
            // For each live session, the first available endpoint with the same key and exact ref
            // becomes a candidate, provided the text fits that session.
            for (Map.Entry<Key, Session> entry : memory.entrySet()) {
                available.stream()
                        .filter(value -> key(value).equals(entry.getKey())
                                && value.ref().equals(entry.getValue().ref)
                                && (AIIntents.followUp(text) || entry.getValue().question != null
                                && entry.getValue().question.accepts(text)))
                        .findFirst().ifPresent(followUps::add);
            }
            if (followUps.isEmpty()) return Reply.ordinary();
            // Two candidates make the reply ambiguous, so it is consumed with a prompt rather than
            // sent to either.
            if (followUps.size() > 1)
                return notice("Please address the AI by name; more than one conversation is active.");
            // The whole normalized text is the request, since no name was stripped.
            return respond(player, followUps.getFirst(), text, now, memory);
        }

        private Reply ask(ServerPlayer player, List<AIEndpoint> endpoints,
                          String request, long now) {
            // At most 16 options are listed, so numbers 17 to 99 hit the out-of-range notice;
            // endpoints.get(index) lines up with choices because both keep the same order.
            List<Choice> choices = endpoints.stream().limit(16).map(Service::choice).toList();
            // Stores the choice with a fresh 60 second deadline, replacing any earlier one; the
            // line is always consumed.
            pending.put(player.getUUID(), new Pending(now + CONTEXT_MS, request, choices));
            StringBuilder text = new StringBuilder("Choose an AI/terminal (number, or cancel):");
            for (int index = 0; index < choices.size(); index++)
                text.append('\n').append(index + 1).append(". ").append(endpoints.get(index).label());
            return notice(text.toString());
        }

        private Reply respond(ServerPlayer player, AIEndpoint endpoint, String original,
                              long now, LinkedHashMap<Key, Session> memory) {
            // If the endpoint is unavailable at this moment, a notice is returned and neither
            // sessions nor the pending choice change.
            if (!endpoint.available()) return notice("That AI is no longer available.");
            AIIdentity identity = endpoint.identity();
            Key key = key(endpoint);
            Session retained = memory.get(key);
            AIIntents.Context context = new AIIntents.Context(player, endpoint, identity, original, Map.of());
            // The retained question answers only if it accepts the text; otherwise the general
            // intent matcher answers.
            AIIntents.Answer answer = retained != null && retained.question != null
                    && retained.question.accepts(original)
                    ? retained.question.answer(context, original)
                    : AIIntents.answer(context, original);
            // Removing before put moves the refreshed session to the newest slot, so it is evicted
            // last.
            memory.remove(key);
            // A farewell ends the conversation, and the session stays removed.
            if (!"farewell".equals(AIIntents.match(original))) {
                AIIntents.Question nextQuestion = answer.question();
                // Thanks without a new question keeps the earlier question alive if it came from
                // this same endpoint.
                if (nextQuestion == null && "thanks".equals(AIIntents.match(original))
                        && retained != null && retained.ref.equals(endpoint.ref()))
                    nextQuestion = retained.question;
                memory.put(key, new Session(identity.name(), now + CONTEXT_MS,
                        endpoint.ref(), nextQuestion));
                while (memory.size() > MAX_PER_PLAYER) memory.remove(memory.keySet().iterator().next());
            }
            // Any answer ends an outstanding numbered choice.
            pending.remove(player.getUUID());
            Component speaking = Component.literal(identity.name() + ": ")
                    .withColor(identity.color())
                    .append(Component.literal(answer.text()).withColor(0xDBE6EA));
            // identity and implant let onChat signal the presentation layer.
            return new Reply(true, speaking, identity, endpoint.implant());
        }

        public void clear() {
            sessions.clear();
            pending.clear();
        }

        public void forget(UUID player) {
            sessions.remove(player);
            pending.remove(player);
        }
    }

    /**
     * A single instance holds the state of every player; register resets it on server start and
     * stop.
     */
    private static final Service SERVICE = new Service();
}
