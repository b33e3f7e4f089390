/*
 * Tests how AIConversations.Service routes chat: a message that names a terminal's AI, follow-ups
 * while a conversation is live, and choosing between terminals. Each service keeps its own
 * per-player state, and receive takes a player, the message and a time in milliseconds, so tests
 * drive expiry with plain numbers. The conversations helpers write a conversations.json into a
 * temporary pack and load it through AIIntents.load. The terminal helper places a terminal block
 * holding a chip. Palladium attachment types are registered once before all tests, and the data is
 * reset after each one.
 */
package net.fenvilia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.fenvilia.TestGame;
import net.fenvilia.registry.FenviliaBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat routing to AI terminals: addressing by name, follow-ups in a live conversation, choices between terminals. */
class AIConversationsTest {
    @TempDir
    Path pack;

    /**
     * Builds one intent's JSON, with one response key per personality constant in lower case and
     * the same wording for each. Wording and phrases are inserted without escaping, so they must
     * not contain quotes or backslashes.
     */
    static String intent(String id, String wording, String... phrases) {
        String said = Arrays.stream(phrases).map(p -> "\"" + p + "\"").collect(Collectors.joining(","));
        String responses = Arrays.stream(AIIdentity.Personality.values())
                .map(p -> "\"" + p.name().toLowerCase() + "\":[\"" + wording + "\"]").collect(Collectors.joining(","));
        return "{\"id\":\"" + id + "\",\"phrases\":[" + said + "],\"responses\":{" + responses + "}}";
    }

    /**
     * The help, status and unsupported intents have no phrases, so plain chat cannot trigger them.
     */
    private static final String SMALL_TALK = "[" + String.join(",", intent("greeting", "Hello.", "hello"),
            intent("thanks", "You're welcome.", "thanks"), intent("farewell", "Goodbye.", "bye"),
            intent("identity", "I am {name}.", "who are you"), intent("help", "Help."), intent("status", "Status:"),
            intent("unsupported", "I can't do that.")) + "]";

    /** Loads a data pack's conversations.json in place of the mod's. */
    private void conversations(String json) throws IOException {
        conversations(pack, json);
    }

    /** Loads a data pack (in {@code pack}) whose conversations.json replaces the mod's. */
    static void conversations(Path pack, String json) throws IOException {
        Path file = pack.resolve("data/fenvilia/ai/conversations.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        // With a null parent loader, the class path's own data stays out, so the pack's file is
        // the only conversations.json found.
        ResourceManager manager = new ResourceManager("data", new URLClassLoader(new URL[] {pack.toUri().toURL()}, null));
        // The anonymous server supplies only a resource manager, which is all that load reads
        // here.
        AIIntents.load(new MinecraftServer() {
            @Override
            public ResourceManager getResourceManager() {
                return manager;
            }
        });
    }

    /** Places a terminal holding an AI chip named Ada owned by {@code owner}. */
    static AITerminal terminal(ServerPlayer owner, BlockPos pos, AIIdentity identity) {
        var level = owner.level();
        level.setBlockAndUpdate(pos, FenviliaBlocks.AI_TERMINAL.get().defaultBlockState());
        // The cast holds because the block just placed is the AI terminal.
        AITerminal terminal = (AITerminal) level.getBlockEntity(pos);
        ItemStack chip = new ItemStack(DevelopmentCosts.item("ai_chip"));
        chip.set(AIComponents.IDENTITY.get(), identity);
        chip.set(AIComponents.OWNER.get(), owner.getUUID());
        // The chip goes in slot 0.
        terminal.slot.setItem(0, chip);
        return terminal;
    }

    private static AIIdentity ada() {
        // A utility-only identity with the DIRECT personality, which is why the bundled greeting
        // in the first test reads "Hello. State your request."
        return new AIIdentity.Draft("Ada", Set.of(AIIdentity.Kind.UTILITY), 0x33AAFF, AIIdentity.Appearance.ABSTRACT, "",
                AIIdentity.DEFAULT_SKIN, false, AIIdentity.Personality.DIRECT).create();
    }

    /**
     * Palladium's part, as the launcher does it (the shared fixture leaves it out): an attachment type
     * for each addon/NS/attachments/PATH.json, e.g. the cybernetic slots the implant lookup reads.
     */
    @BeforeAll
    static void addonAttachments() throws Exception {
        // Boots first, so the attachment registry exists before it is checked and filled.
        TestGame.boot();
        Path root = Path.of(AIConversationsTest.class.getClassLoader().getResource("addon").toURI());
        try (var files = Files.walk(root)) {
            // Keeps only .json files below root/NAMESPACE/attachments/, at least one level under
            // attachments.
            for (Path file : files.filter(f -> f.toString().endsWith(".json") && f.getNameCount() > root.getNameCount() + 2
                    && f.getName(root.getNameCount() + 1).toString().equals("attachments")).toList()) {
                String path = root.resolve(file.getName(root.getNameCount())).resolve("attachments").relativize(file).toString().replace('\\', '/');
                // For root/fenvilia/attachments/cyber/slots.json the namespace is fenvilia and the
                // path is cyber/slots.json; dropping its last 5 characters (".json") gives
                // fenvilia:cyber/slots.
                Identifier id = Identifier.fromNamespaceAndPath(file.getName(root.getNameCount()).toString(), path.substring(0, path.length() - 5));
                // An id that is already registered is skipped, so it is never registered twice.
                if (NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(id)) continue;
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                JsonElement fallback = json.get("default");
                // Uses the JSON "default" if present, else the type's zero. Any type not listed is
                // read as a string, and "" when there is no default.
                Object value = switch (json.get("type").getAsString()) {
                    case "integer" -> fallback == null ? 0 : fallback.getAsInt();
                    case "long" -> fallback == null ? 0L : fallback.getAsLong();
                    case "float" -> fallback == null ? 0F : fallback.getAsFloat();
                    case "double" -> fallback == null ? 0.0 : fallback.getAsDouble();
                    case "boolean" -> fallback != null && fallback.getAsBoolean();
                    default -> fallback == null ? "" : fallback.getAsString();
                };
                NeoForgeRegistries.ATTACHMENT_TYPES.register(id, AttachmentType.builder(() -> value).build());
            }
        }
    }

    @AfterEach
    void restoreBundledData() {
        // A fresh server loads the bundled conversations again, so a pack loaded by one test does
        // not carry into the next.
        TestGame.server();
    }

    @Test
    void addressingATerminalByNameAnswersAndOrdinaryChatPassesThrough() {
        var server = TestGame.server();
        var owner = TestGame.player(server, "Owner", new ArrayList<>());
        var stranger = TestGame.player(server, "Stranger", new ArrayList<>());
        terminal(owner, new BlockPos(2, 0, 2), ada());
        var service = new AIConversations.Service();

        AIConversations.Reply reply = service.receive(owner, "Hey, Ada!", 0);
        // Naming the AI consumes the chat line, and the reply is prefixed with the identity's
        // name.
        assertTrue(reply.consumed());
        assertEquals("Ada: Hello. State your request.", reply.message().getString());
        assertEquals("Ada", reply.identity().name());
        assertFalse(reply.implant());
        // "Adam" does not address Ada, so the name must match as a whole word.
        assertFalse(service.receive(owner, "Adam is here", 0).consumed());
        // A 257-character line is not consumed even though it starts with the name.
        assertFalse(service.receive(owner, "ada " + "x".repeat(253), 0).consumed());
        // The stranger has no access, so the line is consumed but answered with the unavailable
        // notice.
        assertEquals("[AI] That AI is unavailable. Check access, EMP and contact range.",
                service.receive(stranger, "ada", 0).message().getString());
    }

    @Test
    void followUpsContinueALiveConversationUntilFarewellOrTimeout() throws IOException {
        var server = TestGame.server();
        var owner = TestGame.player(server, "Owner", new ArrayList<>());
        terminal(owner, new BlockPos(2, 0, 2), ada());
        conversations(SMALL_TALK);
        var service = new AIConversations.Service();

        // Before anyone addresses the AI, small talk passes through to ordinary chat.
        assertFalse(service.receive(owner, "thanks", 0).consumed());
        assertEquals("Ada: Hello.", service.receive(owner, "ada", 0).message().getString());
        // One second after addressing Ada, a follow-up without her name is answered.
        assertEquals("Ada: I am Ada.", service.receive(owner, "who are you", 1_000).message().getString());
        // A greeting is not taken as a follow-up, so it passes through even during a live
        // conversation.
        assertFalse(service.receive(owner, "hello", 2_000).consumed());
        assertEquals("Ada: Goodbye.", service.receive(owner, "ada bye", 3_000).message().getString());
        // The farewell ended the conversation, so a request that was answered before now passes
        // through.
        assertFalse(service.receive(owner, "who are you", 4_000).consumed());

        service.receive(owner, "ada", 10_000);
        // Exactly CONTEXT_MS after the last exchange, the conversation has already expired.
        assertFalse(service.receive(owner, "thanks", 10_000 + AIConversations.CONTEXT_MS).consumed());
    }

    @Test
    void oneIdentityOnTwoTerminalsAsksWhichForRequestsButNotForSmallTalk() throws IOException {
        var server = TestGame.server();
        var owner = TestGame.player(server, "Owner", new ArrayList<>());
        AIIdentity ada = ada();
        terminal(owner, new BlockPos(2, 0, 2), ada);
        terminal(owner, new BlockPos(-3, 0, 0), ada);
        conversations(SMALL_TALK);

        // Small talk from a fresh service is answered at once, even though two terminals hold Ada.
        assertEquals("Ada: Hello.", new AIConversations.Service().receive(owner, "ada", 0).message().getString());
        var service = new AIConversations.Service();
        // A request instead lists both terminals, numbered from 1, and waits for a choice.
        assertEquals("[AI] Choose an AI/terminal (number, or cancel):\n1. Ada · terminal at -3, 0, 0\n2. Ada · terminal at 2, 0, 2",
                service.receive(owner, "ada open the doors", 0).message().getString());
        // A number outside the list re-prompts and keeps the choice pending.
        assertEquals("[AI] Choose a number from the list, or say cancel.", service.receive(owner, "3", 1).message().getString());
        // Choosing 2 picks the terminal at 2, 0, 2 and answers the pending request. The pack's
        // only fitting intent is unsupported.
        assertEquals("Ada: I can't do that.", service.receive(owner, "2", 2).message().getString());
        // Once chosen, the choice is no longer pending, so a bare number passes through.
        assertFalse(service.receive(owner, "1", 3).consumed());
        // The terminal last spoken to answers the next request without asking again.
        assertEquals("Ada: I can't do that.", service.receive(owner, "ada open the doors", 4).message().getString());
        // The farewell clears the remembered terminal, so the next request asks again and "cancel"
        // has a choice to cancel.
        service.receive(owner, "ada bye", 5);
        service.receive(owner, "ada open the doors", 6);
        assertEquals("[AI] Selection cancelled.", service.receive(owner, "cancel", 7).message().getString());
        assertFalse(service.receive(owner, "1", 8).consumed());
    }
}
