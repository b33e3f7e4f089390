/*
 * Exercises the exosuit assembly catalogue from several angles. It decodes definition JSON with
 * its kind, cost, predecessors and build ticks. It checks predecessors against a per-player
 * construction history saved on the overworld. It confirms that every shipped definition file
 * loads and that every id the benches offer has a definition. It also runs a two-block bench from
 * a refused start, through a started and cancelled suit, to a completed module. Every bench call
 * passes the bench's current revision.
 */
package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvilia.TestGame;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.registry.PalladiumRegistryKeys;
import org.junit.jupiter.api.Test;

class AssemblyDefinitionsTest {
    /**
     * A refused definition may come back as an empty result or as an IllegalArgumentException
     * thrown while parsing, and this helper treats both as not decoding.
     */
    private static boolean decodes(String json) {
        try {
            return AssemblyDefinitions.Definition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().isPresent();
        } catch (IllegalArgumentException refused) {
            return false;
        }
    }

    @Test
    void aDefinitionFileDecodesOnlyWithAKnownKindACostAndTheKindsBuildTime() {
        // A suit costing 64 iron ingots, with one predecessor and 24000 ticks, decodes. With
        // public_access absent it reads false, and the suit requires the exosuit unlock.
        var suit = AssemblyDefinitions.Definition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"name\":\"Mark II\",\"kind\":\"suit\",\"cost\":{\"minecraft:iron_ingot\":64},"
                        + "\"predecessors\":[\"fenvilia:primitive_exosuit\"],\"ticks\":24000}")).getOrThrow();
        assertEquals(Map.of(Identifier.parse("minecraft:iron_ingot"), 64), suit.cost());
        assertFalse(suit.publicAccess());
        assertTrue(suit.requiresExosuit());
        // A public suit needs no exosuit unlock; a reactor always does.
        assertFalse(AssemblyDefinitions.Definition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"name\":\"Primitive\",\"kind\":\"suit\",\"public_access\":true,\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":24000}"))
                .getOrThrow().requiresExosuit());
        // The reactor is built directly rather than parsed, so the rule is checked on the record
        // itself and not only in the codec.
        assertTrue(new AssemblyDefinitions.Definition("Arc", "reactor", true, Map.of(Identifier.parse("minecraft:iron_ingot"), 1), List.of(), 0)
                .requiresExosuit());
        // A suit with 0 ticks is refused.
        assertFalse(decodes("{\"name\":\"Mark II\",\"kind\":\"suit\",\"cost\":{\"minecraft:iron_ingot\":64},\"ticks\":0}"));
        // The following definitions are refused: a module with 24000 ticks, the unknown kind
        // gadget, an empty cost, and a cost of 5,000 of one item. Only the module with one ingot
        // and 0 ticks decodes.
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":24000}"));
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"gadget\",\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":0}"));
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{},\"ticks\":0}"));
        assertFalse(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{\"minecraft:iron_ingot\":5000},\"ticks\":0}"));
        assertTrue(decodes("{\"name\":\"Gear\",\"kind\":\"module\",\"cost\":{\"minecraft:iron_ingot\":1},\"ticks\":0}"));
    }

    @Test
    void predecessorsMustBeInThePlayersOwnConstructionHistory() {
        MinecraftServer server = TestGame.server();
        var player = TestGame.player(server, "Builder", new ArrayList<>());
        var other = TestGame.player(server, "Other", new ArrayList<>());
        // This module lists both REACTOR and ENERGY as predecessors, so it needs both in this
        // player's history.
        var module = new AssemblyDefinitions.Definition("Upgrade", "module", false, Map.of(Identifier.parse("minecraft:iron_ingot"), 1),
                List.of(AssemblyDefinitions.REACTOR, AssemblyDefinitions.ENERGY), 0);
        assertFalse(module.available(player));
        // Crediting only REACTOR still leaves the module unavailable.
        AssemblyHistory.credit(server, player.getUUID(), List.of(AssemblyDefinitions.REACTOR));
        assertFalse(module.available(player));
        // ENERGY credited to a different player does not count for this one.
        AssemblyHistory.credit(server, other.getUUID(), List.of(AssemblyDefinitions.ENERGY));
        assertFalse(module.available(player));
        // Crediting ENERGY together with REACTOR again makes the module available. The saved list
        // holds REACTOR then ENERGY, so the repeated REACTOR was not added a second time.
        AssemblyHistory.credit(server, player.getUUID(), List.of(AssemblyDefinitions.ENERGY, AssemblyDefinitions.REACTOR));
        assertTrue(module.available(player));
        // The history is stored on the overworld, keyed by the player's UUID string.
        assertEquals(List.of(AssemblyDefinitions.REACTOR, AssemblyDefinitions.ENERGY),
                server.overworld().getData(AssemblyHistory.HISTORY).get(player.getUUID().toString()));
    }

    @Test
    void everyShippedDefinitionLoadsAndEveryRecipeTheBenchesOfferNamesKnownItems() {
        MinecraftServer server = TestGame.server();
        // Lists every JSON file under exosuit/assembly in the server's resources, and requires at
        // least one.
        var files = server.getResourceManager().listResources("exosuit/assembly", file -> file.getPath().endsWith(".json")).keySet();
        assertFalse(files.isEmpty());
        for (Identifier file : files) {
            String path = file.getPath();
            // The id drops the exosuit/assembly/ prefix and the five-character .json suffix, so a
            // file exosuit/assembly/x.json in a namespace maps to that namespace with path x.
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("exosuit/assembly/".length(), path.length() - 5));
            var definition = AssemblyDefinitions.get(id);
            // A file that does not decode is left out of the map without a word.
            assertNotNull(definition, id + " does not decode");
            // Each cost id goes through AssemblyDefinitions.item, the same lookup the bench test
            // below uses to build cost stacks.
            definition.cost().keySet().forEach(item -> AssemblyDefinitions.item(item.toString()));
            definition.predecessors().forEach(previous -> assertNotNull(AssemblyDefinitions.get(previous), id + " needs unknown " + previous));
            // Every kind other than suit and conversion is also resolved as an item under its own
            // definition id.
            if (!definition.kind().equals("suit") && !definition.kind().equals("conversion")) AssemblyDefinitions.item(id.toString());
        }
        // Collects every id the benches offer: nine fixed suits and machines, then tiered modules,
        // then named modules and parts.
        List<Identifier> offered = new ArrayList<>(List.of(AssemblyDefinitions.PRIMITIVE, AssemblyDefinitions.MARK2, AssemblyDefinitions.MARK3,
                AssemblyDefinitions.MARK4, AssemblyDefinitions.MARK5, AssemblyDefinitions.MARK6, AssemblyDefinitions.HEAVY1,
                AssemblyDefinitions.CONSTRUCTOR, AssemblyDefinitions.PLATFORM));
        // These three loops add two ids per tier, 32 in all.
        for (int tier = 1; tier <= 8; tier++) offered.addAll(List.of(FootRepulsors.id(tier), CapacityModules.id(tier)));
        for (int tier = 1; tier <= 5; tier++) offered.addAll(List.of(EnergySystems.id(tier), EmpDefenses.id(tier)));
        for (int tier = 1; tier <= 3; tier++) offered.addAll(List.of(HandRepulsors.id(tier), Unibeams.id(tier)));
        // ArmLasers and PropulsionGrenades contribute only the first entry of their id arrays.
        for (String id : List.of(HeavyArmGuns.RIFLE, HeavyArmGuns.SHOTGUN, HeavyMinigun.MODULE, HeavyShoulderMissiles.MODULE,
                HeavyShoulderMissiles.BUNKER, HeavyShoulderMissiles.CLUSTER_AMMO, ArmLasers.IDS[0], PropulsionGrenades.IDS[0],
                MissileSystems.MODULE, WristMissiles.MODULE, WristMissiles.BUNKER, ShoulderGuns.MODULE, FlareSystems.MODULE,
                Flamethrowers.MODULE, "fenvilia:jet_boosts", "fenvilia:bunker_buster_missile", "fenvilia:arc_reactor_iv",
                "fenvilia:arc_reactor_constructor", "fenvilia:exosuit_dressing_platform_iii")) offered.add(Identifier.parse(id));
        offered.forEach(id -> assertNotNull(AssemblyDefinitions.get(id), id + " has no definition"));
    }

    @Test
    void aQualifiedBuilderStartsASuitAndCompletesAModuleFromTheCostsCarried() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Engineer", new ArrayList<>());
        player.setPos(2.5, 64, 1.5);
        BlockPos at = new BlockPos(2, 64, 0);
        // The constructor spans two blocks: the left half at this position and a RIGHT part at the
        // position AssemblyBenchBlock.other gives for the left state.
        var left = FenviliaBlocks.ADVANCED_EXOSUIT_CONSTRUCTOR.get().defaultBlockState();
        server.overworld().setBlockAndUpdate(at, left);
        server.overworld().setBlockAndUpdate(AssemblyBenchBlock.other(at, left), left.setValue(AssemblyBenchBlock.PART, AssemblyBenchBlock.Part.RIGHT));
        // The bench's block entity is read from the left half's position.
        AssemblyBench bench = (AssemblyBench) server.overworld().getBlockEntity(at);
        // The mechanical intuitiveness power is the powers issue's data; any power under its id will do here.
        Registry<Power> powers = Registry.forKey(PalladiumRegistryKeys.POWER);
        if (!powers.containsKey(ExosuitUnlock.POWER)) powers.register(ExosuitUnlock.POWER, new Power(java.util.Map.of()));
        // Before the unlock power is granted, starting the primitive suit is refused with this
        // message.
        assertEquals("Modular Exosuit upgrade required.", bench.start(player, bench.revision(), AssemblyDefinitions.PRIMITIVE, "Suit", false, false));
        // The power, the superhuman tag and the two attachments set below are all in place before
        // the start is tried again, and that second start succeeds.
        PalladiumEntityData.get(player, PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get()).add(powers.get(ExosuitUnlock.POWER).orElseThrow());
        player.addTag("fenvilia.superhuman");
        // The launcher registers the addon attachments; the shared fixture leaves them out.
        for (var attachment : java.util.Map.of("fenvilia:px/special_power", (Object) 0, ExosuitUnlock.UNLOCKED, false).entrySet()) {
            if (!NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(Identifier.parse(attachment.getKey()))) NeoForgeRegistries.ATTACHMENT_TYPES
                    .register(Identifier.parse(attachment.getKey()), AttachmentType.builder(attachment::getValue).build());
        }
        PlayerAttachments.set(player, "fenvilia:px/special_power", 51);
        PlayerAttachments.set(player, ExosuitUnlock.UNLOCKED, true);
        var suit = AssemblyDefinitions.get(AssemblyDefinitions.PRIMITIVE);
        int slot = 0;
        // Exactly the suit's cost is laid out in consecutive slots starting at 0.
        for (var cost : suit.cost().entrySet()) player.getInventory().setItem(slot++, new ItemStack(AssemblyDefinitions.item(cost.getKey().toString()), cost.getValue()));
        assertEquals("Construction started.", bench.start(player, bench.revision(), AssemblyDefinitions.PRIMITIVE, "Suit", false, false));
        // Starting the job consumes everything given: all 36 main slots are empty afterwards.
        for (int n = 0; n < 36; n++) assertTrue(player.getInventory().getItem(n).isEmpty());

        assertEquals("Job cancelled; materials returned.", bench.cancel(player, bench.revision()));

        Identifier module = FootRepulsors.id(1);
        // Without the module's predecessors the bench refuses with this message. Crediting them to
        // the player in the next line clears the check.
        assertEquals("Construct Mark II first.", bench.component(player, bench.revision(), module));
        AssemblyHistory.credit(server, player.getUUID(), AssemblyDefinitions.get(module).predecessors());
        // The inventory is cleared so that only the module's cost is present when the component is
        // built.
        for (int n = 0; n < 36; n++) player.getInventory().setItem(n, ItemStack.EMPTY);
        slot = 0;
        for (var cost : AssemblyDefinitions.get(module).cost().entrySet()) player.getInventory().setItem(slot++, new ItemStack(AssemblyDefinitions.item(cost.getKey().toString()), cost.getValue()));
        // Completion consumes the cost, which leaves exactly one non-empty slot, holding the
        // module's item.
        assertEquals("Component completed.", bench.component(player, bench.revision(), module));
        var carried = new ArrayList<ItemStack>();
        for (int n = 0; n < 36; n++) if (!player.getInventory().getItem(n).isEmpty()) carried.add(player.getInventory().getItem(n));
        assertEquals(1, carried.size());
        assertTrue(carried.getFirst().is(BuiltInRegistries.ITEM.getValue(module)));
    }
}
