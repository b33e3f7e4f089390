/*
 * Exercises exosuit systems on the test server: icing build-up and thaw against a spec, the
 * armour-mode gate on an unpowered suit, assembly bench quotes including the heavy conversion, and
 * the stand and reactor menus. Assembly definitions are loaded by writing JSON into a temporary
 * directory and running the mod's reload listener on it. Each quoting test therefore sees only the
 * definitions it passes. NUGGET is looked up once after boot and serves as the material in every
 * quote and menu test.
 */
package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvilia.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Suit icing, the armor-mode gate, the assembly bench's quotes, and the stand and reactor menus. */
class SuitSystemsTest {
    /**
     * Filled in boot after TestGame.boot, then shared by the tests below.
     */
    private static Item NUGGET;

    /**
     * JUnit makes this directory once for the class, and definitions writes its pack files under
     * it.
     */
    @TempDir
    static Path packs;

    @BeforeAll
    static void boot() {
        TestGame.boot();
        NUGGET = AssemblyDefinitions.item("fenvilia:palladium_nugget");
    }

    private static List<ItemStack> suit(Identifier model) {
        // Uses the bench's colours for the model and fits no modules.
        return SuitParts.create(model, "Test", AssemblyBench.colors(model), 0, List.of());
    }

    /** Loads assembly definition files through the mod's reload listener, as a data pack would. */
    private static void definitions(Map<String, String> files) throws Exception {
        // The path follows the data/<namespace>/... layout that the reload listener reads under
        // "data".
        Path dir = Files.createDirectories(packs.resolve("data/fenvilia/exosuit/assembly"));
        // Deletes files left by an earlier call, so that definitions written for one test don't
        // leak into the next.
        try (var old = Files.list(dir)) {
            for (Path file : old.toList()) Files.delete(file);
        }
        for (var file : files.entrySet()) Files.writeString(dir.resolve(file.getKey() + ".json"), file.getValue());
        // Posting the event gathers the registered reload listeners. The one keyed
        // fenvilia:exosuit_assembly is then run against a resource manager whose class loader has
        // the temp directory as its only URL.
        AddServerReloadListenersEvent event = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        event.getListeners().get(Identifier.parse("fenvilia:exosuit_assembly"))
                .reload(new ResourceManager("data", new URLClassLoader(new URL[] {packs.toUri().toURL()}, null)));
    }

    @Test
    void icingSpecsNeedRecoveryBelowFailure() {
        // Recovery 100 below failure 200 parses; recovery equal to failure is an error, so
        // recovery must be strictly lower.
        assertTrue(SuitIcing.Spec.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"altitude\":200,\"accumulation\":5,\"thaw\":2,\"failure\":200,\"recovery\":100}")).result().isPresent());
        assertTrue(SuitIcing.Spec.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"altitude\":200,\"accumulation\":5,\"thaw\":2,\"failure\":200,\"recovery\":200}")).error().isPresent());
    }

    @Test
    void iceBlocksTheSuitAtFailureAndHoldsUntilItThawsBelowRecovery() {
        // A suit on a stand: a player's warnings need the AI implant attachment, which only the launcher registers.
        var player = new ArmorStand(TestGame.server().overworld(), 0, 150, 0);
        player.setItemSlot(EquipmentSlot.CHEST, suit(AssemblyDefinitions.MARK2).get(1));
        // Altitude 100, accumulation 60, thaw 10, failure 100, recovery 50. At y 150 the first
        // tick gives 60, not blocked, and the second would give 120 but is held at failure 100 and
        // blocks.
        SuitIcing.Spec spec = new SuitIcing.Spec(100, 60, 10, 100, 50);
        player.setPos(0, 150, 0);
        tick(player, spec);
        assertEquals(new SuitIcing.State(60, 100, false), SuitIcing.state(player));
        tick(player, spec);
        assertEquals(new SuitIcing.State(100, 100, true), SuitIcing.state(player));
        // Below the altitude it thaws, staying blocked down to the recovery level.
        player.setPos(0, 50, 0);
        for (int n = 0; n < 5; n++) tick(player, spec);
        // Five thaws of 10 take 100 down to 50, which equals recovery, so the suit is still
        // blocked.
        assertEquals(new SuitIcing.State(50, 100, true), SuitIcing.state(player));
        tick(player, spec);
        // One more thaw reaches 40, below recovery, and the block lifts.
        assertFalse(SuitIcing.blocked(player));
        // Sneaking below the altitude sheds the rest at once.
        player.setShiftKeyDown(true);
        tick(player, spec);
        // Sneaking drops the remaining 40 to 0 in a single tick instead of 10 per tick.
        assertEquals(0, SuitIcing.state(player).amount());
    }

    private static void tick(LivingEntity player, SuitIcing.Spec spec) {
        // Each call stands for a new game tick.
        SuitIcing.clearRuntime(player);
        SuitIcing.tick(player, spec);
    }

    @Test
    void weaponModesCannotBeReadiedOnAnUnpoweredSuit() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Unpowered", new ArrayList<>());
        player.setItemSlot(EquipmentSlot.CHEST, suit(AssemblyDefinitions.MARK6).get(1));
        // A Mark VI chest without power is not available, the toggle refuses, and the chest never
        // gains the READY component.
        assertFalse(SuitArmorModes.available(player));
        assertFalse(SuitArmorModes.toggle(player));
        assertFalse(player.getItemBySlot(EquipmentSlot.CHEST).has(SuitArmorModes.READY.get()));
    }

    @Test
    void aQuoteTakesPlainMaterialsAcrossStacksAndNamesWhatIsMissing() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Smith", new ArrayList<>());
        // Plating costs 10 nuggets and takes no build time.
        definitions(Map.of("plating", "{\"name\":\"Plating\",\"kind\":\"component\",\"cost\":{\"fenvilia:palladium_nugget\":10},\"ticks\":0}"));
        Identifier plating = Identifier.parse("fenvilia:plating");
        // Slot 0 holds 5 custom-named nuggets, slot 1 holds 6 plain and slot 2 holds 8 plain.
        ItemStack named = new ItemStack(NUGGET, 5);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Keepsake"));
        player.getInventory().setItem(0, named);
        player.getInventory().setItem(1, new ItemStack(NUGGET, 6));
        player.getInventory().setItem(2, new ItemStack(NUGGET, 8));
        AssemblyPlan plan = AssemblyPlan.quote(player, plating, false, false);
        assertEquals("", plan.error());
        // The named stack is skipped, so 10 is taken as 6 from slot 1 and 4 from slot 2. That
        // leaves counts 5, 0 and 4 in the projected inventory.
        assertEquals(List.of(6, 4), plan.escrow().stream().map(ItemStack::getCount).toList());
        assertEquals(List.of(5, 0, 4), plan.after().subList(0, 3).stream().map(ItemStack::getCount).toList());
        // The quote's credits list names the plating that would be made.
        assertEquals(List.of(plating), plan.credits());
        // The quote is a dry run: the inventory is untouched.
        assertEquals(6, player.getInventory().getItem(1).getCount());
        player.getInventory().setItem(2, ItemStack.EMPTY);
        // Without slot 2 only 6 plain nuggets remain, 4 short of 10, and the named 5 still don't
        // count.
        assertTrue(AssemblyPlan.quote(player, plating, false, false).error().startsWith("Missing 4 "));
        // An id with no definition gives this exact error instead of a material shortfall.
        assertEquals("Component unavailable.", AssemblyPlan.quote(player, Identifier.parse("fenvilia:nothing"), false, false).error());
    }

    @Test
    void theHeavyConversionEscrowsOneWholeMarkTwoSuitAheadOfItsMaterials() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Convert", new ArrayList<>());
        definitions(Map.of("heavy_assault_mark1_exosuit",
                "{\"name\":\"Heavy Assault Mk I\",\"kind\":\"conversion\",\"cost\":{\"fenvilia:palladium_nugget\":4},\"ticks\":24000}"));
        List<ItemStack> mark2 = suit(AssemblyDefinitions.MARK2);
        // Only helmet, chest and leggings go in slots 0 to 2, so the first quote must refuse.
        for (int n = 0; n < 3; n++) player.getInventory().setItem(n, mark2.get(n));
        player.getInventory().setItem(9, new ItemStack(NUGGET, 4));
        assertEquals("A complete Mark II exosuit is required.", HeavyAssault.quote(player).error());
        player.getInventory().setItem(3, mark2.get(3));
        AssemblyPlan plan = HeavyAssault.quote(player);
        assertEquals("", plan.error());
        // The escrow holds five entries: the four parts in slot order, then the nugget stack.
        assertEquals(5, plan.escrow().size());
        for (int n = 0; n < 4; n++) {
            assertTrue(SuitParts.valid(plan.escrow().get(n), n, AssemblyDefinitions.MARK2));
            // Each part's inventory slot is empty in the projected inventory.
            assertTrue(plan.after().get(n).isEmpty());
        }
        assertTrue(plan.escrow().get(4).is(NUGGET));
        assertTrue(HeavyAssault.validSource(plan.escrow()));
        // A second helmet in escrow makes the source ambiguous.
        List<ItemStack> doubled = new ArrayList<>(plan.escrow());
        // A copy of the helmet makes five parts in escrow.
        doubled.add(mark2.get(0).copy());
        assertFalse(HeavyAssault.validSource(doubled));
    }

    @Test
    void theStandRackTakesOnlyPrimitivePartsIntoTheirOwnSlotAndOnlyForItsOpener() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Racker", new ArrayList<>());
        ServerPlayer other = TestGame.player(server, "Other", new ArrayList<>());
        // The menu is opened by player at BlockPos.ZERO, with player as its opener.
        StandMenu menu = new StandMenu(1, player.getInventory(), BlockPos.ZERO);
        // Hotbar slot 0 is menu slot 4 + 27.
        player.getInventory().setItem(0, suit(AssemblyDefinitions.MARK2).get(1));
        // An empty result means nothing moved, and the Mark II chest stays in the hotbar.
        assertTrue(menu.quickMoveStack(player, 31).isEmpty());
        assertFalse(player.getInventory().getItem(0).isEmpty());
        player.getInventory().setItem(0, suit(AssemblyDefinitions.PRIMITIVE).get(1));
        // A primitive chest moves into menu slot 1, which matches its part index.
        assertFalse(menu.quickMoveStack(player, 31).isEmpty());
        assertTrue(ExosuitStand.valid(menu.getSlot(1).getItem(), 1));
        assertTrue(player.getInventory().getItem(0).isEmpty());
        // Another player can't use the menu, and once it is removed its opener can't either.
        assertFalse(menu.stillValid(other));
        menu.removed(player);
        assertFalse(menu.stillValid(player));
    }

    @Test
    void theReactorMenuQueuesOneNuggetAndGuardsTheReactorItEdits() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Reactor", new ArrayList<>());
        ItemStack reactor = new ItemStack(BuiltInRegistries.ITEM.getValue(ArcReactor.ITEM));
        // Gives the reactor the spec component, which the menu reads when editing it.
        reactor.set(ArcReactor.SPEC.get(), new ArcReactor.Spec(5_000, RfUnits.of(40), 1));
        player.getInventory().setItem(0, reactor);
        player.getInventory().setItem(1, new ItemStack(NUGGET, 5));
        ReactorMenu menu = new ReactorMenu(1, player.getInventory(), 0);
        // Menu slot 0 is the fuel slot; hotbar slots 0 and 1 are menu slots 28 and 29.
        assertTrue(menu.quickMoveStack(player, 28).isEmpty());
        assertFalse(menu.quickMoveStack(player, 29).isEmpty());
        // Only one of the five nuggets is queued as pending fuel, leaving 4 in the hotbar.
        assertEquals(1, ArcReactor.pending(reactor).getCount());
        assertEquals(4, player.getInventory().getItem(1).getCount());
        // Once the reactor leaves its slot the menu no longer edits it.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        assertFalse(menu.stillValid(player));
        // With the menu invalid, shift-clicking the nuggets also moves nothing.
        assertTrue(menu.quickMoveStack(player, 29).isEmpty());
    }
}
