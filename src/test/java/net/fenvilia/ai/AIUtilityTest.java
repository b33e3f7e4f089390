/*
 * Drives a utility-role AI terminal through two kinds of request. A count request is acknowledged
 * at once and answered later in the owner's messages, as server ticks run. Plan requests are
 * answered in the reply itself. Recipes, the owner's inventory, the terminal and the conversation
 * intents are all set up before the first request, because the replies draw on all four.
 */
package net.fenvilia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fenvilia.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The utility AI's storage and planning jobs, asked at a terminal and answered as the server ticks. */
class AIUtilityTest {
    /**
     * Delegates to the conversation test's helper, so both suites build intent JSON the same way;
     * the result is one element of the JSON array written to the pack below.
     */
    private static String intent(String id, String wording, String... phrases) {
        return AIConversationsTest.intent(id, wording, phrases);
    }

    /**
     * JUnit makes a fresh directory for each test, so conversation data written into it never
     * leaks between tests.
     */
    @TempDir
    Path pack;

    /**
     * Reuses the conversation suite's one-time setup before any test here runs.
     */
    @BeforeAll
    static void addonAttachments() throws Exception {
        AIConversationsTest.addonAttachments();
    }

    /**
     * Runs after every test and fetches the server again through TestGame, so the next test does
     * not start from the recipes and conversation data replaced here.
     */
    @AfterEach
    void restoreBundledData() {
        TestGame.server();
    }

    @Test
    void countAndPlanAnswerOnceTheTerminalHasMappedItsStorage() throws IOException {
        var server = TestGame.server();
        // Assuming the first item after the name is each recipe's output, one processor needs two
        // advanced electronics, and each of those needs a key and a bullet.
        server.getRecipeManager().replaceRecipes(List.of(
                AIRecipesTest.shapeless("electronics", item("advanced_electronics"), item("electronic_key"), item("bullet")),
                AIRecipesTest.shapeless("processor", item("advanced_neural_processor"), item("advanced_electronics"), item("advanced_electronics"))));
        // Collects every message sent to the owner; the delayed count answer is detected by this
        // list becoming non-empty.
        List<String> inbox = new ArrayList<>();
        var owner = TestGame.player(server, "Owner", inbox);
        // Five bullets and two keys give exactly enough for one processor, since two electronics
        // use two keys and two bullets, but not for two, which would need four keys.
        owner.getInventory().add(new ItemStack(item("bullet"), 5));
        owner.getInventory().add(new ItemStack(item("electronic_key"), 2));
        AIConversationsTest.terminal(owner, new BlockPos(2, 0, 2), new AIIdentity.Draft("Ada", Set.of(AIIdentity.Kind.UTILITY), 0x33AAFF,
                AIIdentity.Appearance.ABSTRACT, "", AIIdentity.DEFAULT_SKIN, false, AIIdentity.Personality.DIRECT).create());
        // Count and plan are the only intents with phrases; the other intents only supply wording.
        AIConversationsTest.conversations(pack, "[" + String.join(",", intent("greeting", "Hello."), intent("thanks", "Thanks."),
                intent("farewell", "Bye."), intent("identity", "Me."), intent("help", "Help."), intent("status", "Status:"),
                intent("unsupported", "No."), intent("count", "Counting.", "count {item}"), intent("plan", "Planning.", "plan {amount} {item}")) + "]");
        var service = new AIConversations.Service();

        // The third argument rises with each call to receive.
        assertEquals("Ada: I am checking the materials and working out the recipe.",
                service.receive(owner, "ada count bullets", 0).message().getString());
        // A second request while the first is pending gets a holding reply instead of starting
        // another job.
        assertEquals("Ada: I am still working on that request.", service.receive(owner, "ada count bullets", 1).message().getString());
        // Each pass posts both tick phases, and the loop stops as soon as the answer lands; the
        // bound of 40 keeps a missing answer from hanging the test.
        for (int tick = 0; tick < 40 && inbox.isEmpty(); tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        assertEquals(1, inbox.size());
        assertTrue(inbox.getFirst().startsWith("Ada: 5 "), inbox.getFirst());
        // No storage is placed around the terminal, so all five bullets are counted from the
        // inventory.
        assertTrue(inbox.getFirst().contains(": 5 in your inventory, 0 in this terminal's mapped storage."), inbox.getFirst());

        String plan = service.receive(owner, "ada plan 1 advanced neural processor", 2).message().getString();
        assertTrue(plan.startsWith("Ada: Materials available for 1 "), plan);
        // Three executions: two for the electronics and one for the processor.
        assertTrue(plan.contains("; 3 recipe executions. Inputs: "), plan);
        // Two processors would need four keys against the two held, so the reply reports missing
        // materials.
        String missing = service.receive(owner, "ada plan 2 advanced neural processor", 3).message().getString();
        assertTrue(missing.startsWith("Ada: Missing materials for 2 "), missing);
    }

    /**
     * Looks items up by path in the mod's namespace, for use in recipes and stacks.
     */
    private static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse("fenvilia:" + path));
    }
}
