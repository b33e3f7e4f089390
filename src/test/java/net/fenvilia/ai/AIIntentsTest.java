/*
 * Tests the static intent set held by AIIntents. load replaces the set from a server's data, match
 * returns an intent id, followUp says whether an intent may continue a conversation, and answer
 * takes a Context and returns text plus an optional follow-up question. The server helper builds a
 * server that sees only one conversations.json, and the bundled set is restored after each test.
 * An invalid load throws IllegalStateException and leaves the previous set in place.
 */
package net.fenvilia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fenvilia.TestGame;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AI's conversation intents: loading conversations.json, phrase matching, help navigation and role refusal. */
class AIIntentsTest {
    @TempDir
    Path pack;

    /** Every personality answers with the same wording. */
    private static String intent(String id, String wording, String extra, String... phrases) {
        String said = Arrays.stream(phrases).map(p -> "\"" + p + "\"").collect(Collectors.joining(","));
        String responses = Arrays.stream(AIIdentity.Personality.values())
                .map(p -> "\"" + p.name().toLowerCase() + "\":[\"" + wording + "\"]").collect(Collectors.joining(","));
        return "{\"id\":\"" + id + "\"," + extra + "\"phrases\":[" + said + "],\"responses\":{" + responses + "}}";
    }

    /**
     * Eight intents: help carries sections keyed general, tactical and utility, and the help and
     * count phrases use {target} and {item} placeholders.
     */
    private static final String CORE = String.join(",",
            intent("greeting", "Hello.", "", "hello"),
            intent("thanks", "You're welcome.", "", "thanks"),
            intent("farewell", "Goodbye.", "", "bye"),
            intent("identity", "I am {name}, {roles}.", "", "who are you"),
            intent("help", "Help.", "\"sections\":{\"general\":[\"Ask me, {name}.\"],\"tactical\":[\"Threats.\"],\"utility\":[\"Counting.\"]},",
                    "help", "help {target}"),
            intent("status", "Status:", "", "status"),
            intent("unsupported", "I can't do that.", ""),
            intent("count", "Counting.", "", "count {item}", "count the {item}"));

    /** A server whose packs hold only the given conversations.json (a data pack replacing the mod's). */
    private MinecraftServer server(String json) throws IOException {
        Path file = pack.resolve("data/fenvilia/ai/conversations.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        ResourceManager manager = new ResourceManager("data", new URLClassLoader(new URL[] {pack.toUri().toURL()}, null));
        return new MinecraftServer() {
            @Override
            public ResourceManager getResourceManager() {
                return manager;
            }
        };
    }

    private static AIIntents.Context context(ServerPlayer player, AIIdentity.Kind role) {
        // An identity with a single role and the FRIENDLY personality. The other Context arguments
        // are left null or empty.
        AIIdentity identity = new AIIdentity.Draft("Ada", Set.of(role), 0x33AAFF, AIIdentity.Appearance.ABSTRACT, "",
                AIIdentity.DEFAULT_SKIN, false, AIIdentity.Personality.FRIENDLY).create();
        return new AIIntents.Context(player, null, identity, "", Map.of());
    }

    @AfterEach
    void restoreBundledData() {
        TestGame.server();
    }

    @Test
    void bundledConversationsLoadAtServerStartAndAnswerUnknownRequestsAsUnsupported() {
        var server = TestGame.server();
        var player = TestGame.player(server, "P", new ArrayList<>());
        // With the bundled data, any unknown request falls back to unsupported.
        assertEquals("unsupported", AIIntents.match("open the pod bay doors"));
        assertTrue(AIIntents.followUp("status"));
        AIIntents.Answer answer = AIIntents.answer(context(player, AIIdentity.Kind.UTILITY), "open the pod bay doors");
        // The bundled unsupported wording for the FRIENDLY personality.
        assertEquals("Sorry, I can't help with that one.", answer.text());
        // The answer asks no question, so nothing waits for a reply.
        assertNull(answer.question());
    }

    @Test
    void theMostSpecificPhraseWinsAfterPolitenessIsStripped() throws IOException {
        AIIntents.load(server("[" + CORE + "]"));
        // The "please" and "can you" words are removed before matching, leaving "status".
        assertEquals("status", AIIntents.match("please can you status please"));
        // "help tactical" fills the {target} slot.
        assertEquals("help", AIIntents.match("could you help tactical"));
        // Both count phrases fit this request; "count the {item}" has more literal words, so it is
        // the more specific one.
        assertEquals("count", AIIntents.match("count the torches"));
        // Phrases match whole words, so "statuses" does not match status.
        assertEquals("unsupported", AIIntents.match("statuses"));
        assertTrue(AIIntents.followUp("status"));
        assertFalse(AIIntents.followUp("hello"));
    }

    @Test
    void helpListsOnlyTheIdentitysRoleSectionsAndNavigatesByNumberOrName() throws IOException {
        var player = TestGame.player(TestGame.server(), "P", new ArrayList<>());
        AIIntents.load(server("[" + CORE + "]"));
        AIIntents.Context context = context(player, AIIdentity.Kind.UTILITY);
        AIIntents.Answer menu = AIIntents.answer(context, "help");
        // The tactical section is left out for a utility identity, and the remaining sections are
        // numbered from 1.
        assertEquals("Choose a help category:\n1. General\n2. Utility\nReply with its name or number.", menu.text());
        assertTrue(menu.question().accepts("2"));
        assertFalse(menu.question().accepts("weather"));
        // Reply 2 opens the Utility section, then offers another category or back.
        assertEquals("Utility\nCounting.\nReply with another category, or back.", menu.question().answer(context, "2").text());
        // Asking "help general" directly gives the section without the menu, with {name} filled in
        // as Ada.
        assertEquals("General\nAsk me, Ada.\nReply with another category, or back.", AIIntents.answer(context, "help general").text());
        // A section the identity lacks is refused even though it is in the JSON.
        assertEquals("That function is not enabled in this AI identity.", menu.question().answer(context, "tactical").text());
        // A number outside the menu, such as 7, is answered with a prompt rather than a section.
        assertEquals("Choose a category from help.", menu.question().answer(context, "7").text());
        assertEquals("Help closed.", menu.question().answer(context, "cancel").text());
        // "back" returns to the full menu.
        assertTrue(menu.question().answer(context, "back").text().startsWith("Choose a help category:"));
    }

    @Test
    void aRoleBoundIntentIsRefusedForOtherIdentitiesAndResolvesItemsForItsRole() throws IOException {
        var player = TestGame.player(TestGame.server(), "P", new ArrayList<>());
        AIIntents.load(server("[" + CORE + "]"));
        // The count intent's JSON names no role, yet a tactical identity is refused, so the role
        // binding does not come from the JSON.
        assertEquals("That function is not enabled in this AI identity.",
                AIIntents.answer(context(player, AIIdentity.Kind.TACTICAL), "count the torches").text());
        // For a utility identity, count gets as far as resolving the item, and an unknown name is
        // reported.
        assertEquals("I could not identify that item. Use its exact name or namespace:item_id.",
                AIIntents.answer(context(player, AIIdentity.Kind.UTILITY), "count no such thing").text());
    }

    @Test
    void invalidDataIsRefusedAndTheLoadedConversationsStay() throws IOException {
        AIIntents.load(server("[" + CORE + "]"));
        // An intent id with no handler is refused.
        assertThrows(IllegalStateException.class, () -> AIIntents.load(server("[" + CORE + "," + intent("no_such_handler", "x", "", "xyz") + "]")));
        // A second intent with an existing id is refused.
        assertThrows(IllegalStateException.class, () -> AIIntents.load(server("[" + CORE + "," + intent("farewell", "x", "", "later") + "]")));
        // A phrase that another intent already uses is refused, even under a new id.
        assertThrows(IllegalStateException.class, () -> AIIntents.load(server("[" + CORE + "," + intent("give", "x", "", "status") + "]")));
        // A response that is only blank is refused.
        assertThrows(IllegalStateException.class, () -> AIIntents.load(server("[" + CORE.replace("\"I can't do that.\"", "\" \"") + "]")));
        // A file missing the required intents is refused.
        assertThrows(IllegalStateException.class, () -> AIIntents.load(server("[" + intent("greeting", "Hello.", "", "hello") + "]")));
        // After every refused load, the CORE set loaded first still answers.
        assertEquals("status", AIIntents.match("status"));
    }
}
