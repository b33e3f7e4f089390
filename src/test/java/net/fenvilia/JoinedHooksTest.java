/*
 * Most tests pass a scenario name to inGame, and MixinGame.run calls the public static method of
 * that name on this class inside the launcher's game class loader. The game classes a scenario
 * touches there carry the mod's mixins, and the test passes only when the call returns without
 * throwing. The first test instead starts a whole launcher session and reads its output. Scenarios
 * build their world from TestGame's shared server and players and call game methods directly
 * (tick, turn, use, onTake, a packet handler) to reach the hooked code.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import launcher.MixinGame;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.Human;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.ProjectileTimeSteps;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.spacetime.StoredBlocks;
import net.fenvilia.registry.FenviliaBlocks;
import net.fenvilia.weapon.ArrowDyeRecipe;
import net.fenvilia.weapon.SpecialArrow;
import net.fenvilia.weapon.SpecialArrows;

import org.junit.jupiter.api.Test;

/**
 * The hooks that the game calls through the mod's mixins, run in the launcher's game class loader
 * with the mixins applied. Each public static method is a scenario run there; the tests start them.
 */
class JoinedHooksTest {
    private static void inGame(String scenario) throws Throwable {
        // The scenario string must be the exact name of a public static method of this class; the
        // class is passed by name so that the game class loader looks it up.
        MixinGame.run(JoinedHooksTest.class.getName(), scenario);
    }

    /**
     * The launcher reports that every mixin applied at start; a power with a world time rate of 10
     * makes the day pass ten times as fast, until its game rule is turned off.
     */
    @Test
    void mixinsApplyAtLaunchAndATimeRatePowerSpeedsUpTheDay() throws Exception {
        // Three pairs of daytime readings ten ticks apart: with no power, then with
        // fenvilia_test:fast_days, then after the game rule turns time abilities off.
        String output = FenviliaStartTest.run("/time set 1000\n/time query daytime\n> wait 10\n/time query daytime\n"
                + "/superpower add fenvilia_test:fast_days\n/time query daytime\n> wait 10\n/time query daytime\n"
                + "/gamerule fenvilia:time_abilities_affect_world_time false\n/time query daytime\n> wait 10\n/time query daytime\n", "--op");
        // The \1 back-reference makes the applied count equal the total, e.g. "applied 12 of 12"
        // matches and "applied 11 of 12" does not.
        assertTrue(output.matches("(?s).*fenvilia\\.mixins\\.json: applied (\\d+) of \\1 mixins.*"), output);
        List<Integer> times = new ArrayList<>();
        // Collects each "The time is N" in order; there are six queries, so indexes 0 to 5 are
        // filled.
        java.util.regex.Matcher time = java.util.regex.Pattern.compile("The time is (\\d+)").matcher(output);
        while (time.find()) times.add(Integer.parseInt(time.group(1)));
        // The baseline gain over ten ticks, e.g. 1010 − 1000 = 10.
        int day = times.get(1) - times.get(0);
        // With a baseline of 10, the power's pair must gain 100 and the last pair 10 again;
        // comparing whole lists puts all three gains in one failure message.
        assertEquals(List.of(day, 10 * day, day), List.of(day, times.get(3) - times.get(2), times.get(5) - times.get(4)), output);
    }

    @Test
    void takingADyedBatchUsesUpTheWholeArrowStack() throws Throwable {
        inGame("dyedBatch");
    }

    public static void dyedBatch() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Fletcher", new ArrayList<>());
        // Binds the modular arrow into ArrowDyeRecipe.DYEABLE at run time so that the recipe
        // accepts it in this world.
        BuiltInRegistries.ITEM.tag(ArrowDyeRecipe.DYEABLE, SpecialArrows.MODULAR.get().builtInRegistryHolder());
        CraftingContainer grid = player.inventoryMenu.getCraftSlots();
        ItemStack dye = new ItemStack(Items.PAPER, 2);
        // Paper with a DYE component serves as the dye ingredient; a stack of 2 shows that a
        // single craft takes only one.
        dye.set(DataComponents.DYE, new DyeColor(0xFFB02E26));
        grid.setItem(0, dye);
        grid.setItem(2, new ItemStack(SpecialArrows.MODULAR.get(), 30));
        // The server's recipes are replaced by this one arrow_dye recipe before the result is
        // taken.
        server.getRecipeManager().replaceRecipes(List.of(new net.minecraft.world.item.crafting.RecipeHolder<>(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.RECIPE, net.minecraft.resources.Identifier.parse("fenvilia:arrow_dye")), new ArrowDyeRecipe())));
        // One craft colours all 30 arrows in slot 2.
        ItemStack result = new ArrowDyeRecipe().assemble(grid.asCraftInput());
        assertEquals(30, result.getCount());
        // Taking the result must empty the whole arrow slot and leave the dye slot at 1.
        new ResultSlot(player, grid, new SimpleContainer(1), 0, 0, 0).onTake(player, result);
        assertTrue(grid.getItem(2).isEmpty(), "arrows left: " + grid.getItem(2).getCount());
        assertEquals(1, grid.getItem(0).getCount());
    }

    @Test
    void aRotationRestraintHoldsThePlayersTurn() throws Throwable {
        inGame("rotationRestraint");
    }

    public static void rotationRestraint() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Restrained", new ArrayList<>());
        Object restraint = new Object();
        // The same Object is the key for both hold and release.
        ControlRestraints.hold(player, restraint, ControlRestraints.ROTATION);
        // Vanilla turn scales mouse input by 0.15, so (200, 100) would make 30° of yaw and 15° of
        // pitch; with ROTATION held, both must stay at 0.
        player.turn(200.0, 100.0);
        assertEquals(0.0F, player.getYRot());
        assertEquals(0.0F, player.getXRot());
        ControlRestraints.release(player, restraint);
        player.turn(200.0, 100.0);
        // After release the same input turns by 200 × 0.15 = 30 and 100 × 0.15 = 15.
        assertEquals(30.0F, player.getYRot(), 1.0E-4F);
        assertEquals(15.0F, player.getXRot(), 1.0E-4F);
    }

    @Test
    void fallingCargoThatCannotLandDropsWithItsContents() throws Throwable {
        inGame("fallingCargo");
    }

    public static void fallingCargo() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Mover", new ArrayList<>());
        ServerLevel level = server.overworld();
        BlockPos bench = new BlockPos(0, 64, 0);
        // The bench is filled with 3 diamonds so that the dropped item has contents to carry.
        level.setBlock(bench, FenviliaBlocks.EXOSUIT_ASSEMBLY_BENCH.get().defaultBlockState(), 3);
        ((Container) level.getBlockEntity(bench)).setItem(0, new ItemStack(Items.DIAMOND, 3));
        // Snow gives nothing solid to land on, so the bench can't be set down there.
        level.setBlock(new BlockPos(8, 60, 8), Blocks.SNOW.defaultBlockState(), 3);
        // Takes the bench into storage and uses the first stored cargo; orElseThrow fails the test
        // if nothing could be taken.
        var cargo = StoredBlocks.take(level, player, List.of(bench), 200, 100.0F).orElseThrow().getFirst();
        // The cargo starts falling at (8.5, 63, 8.5), above the snow at y 60.
        FallingBlockEntity falling = cargo.fallingAt(new Vec3(8.5, 63.0, 8.5));
        // Ticks until the entity is removed, capped at 100 ticks so a block that never lands
        // cannot loop forever.
        for (int tick = 0; tick < 100 && !falling.isRemoved(); tick++) falling.tick();
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(0, 50, 0, 16, 70, 16));
        assertEquals(1, drops.size());
        // The single drop must hold BLOCK_ENTITY_DATA, so the bench's contents travel with the
        // item.
        assertTrue(drops.getFirst().getItem().has(DataComponents.BLOCK_ENTITY_DATA), drops.getFirst().getItem().toString());
    }

    @Test
    void aHumanPicksUpABowButNotPaper() throws Throwable {
        inGame("humanPickup");
    }

    public static void humanPickup() {
        ServerLevel level = TestGame.server().overworld();
        Human human = FenviliaEntities.HUMAN.get().create(level, EntitySpawnReason.COMMAND);
        human.setPos(0.5, 64.0, 0.5);
        level.addFreshEntity(human);
        ItemEntity paper = new ItemEntity(level, 0.5, 64.0, 0.5, new ItemStack(Items.PAPER));
        level.addFreshEntity(paper);
        // One tick with paper at its feet must leave the Human's main hand empty.
        human.tick();
        assertTrue(human.getMainHandItem().isEmpty());
        // The bow is a BowItem built here rather than Items.BOW, so the check below tests its
        // class.
        ItemStack bow = new ItemStack(new BowItem(new Item.Properties()));
        level.addFreshEntity(new ItemEntity(level, 0.5, 64.0, 0.5, bow));
        human.tick();
        assertTrue(human.getMainHandItem().getItem() instanceof BowItem);
        // The paper is still in the world, so the Human left it where it lay.
        assertTrue(!paper.isRemoved());
    }

    @Test
    void aPlainModularArrowFromAnInfinityBowIsNotSpent() throws Throwable {
        inGame("infiniteArrow");
    }

    public static void infiniteArrow() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Archer", new ArrayList<>());
        ServerLevel level = player.level();
        // Puts the modular arrow into ItemTags.ARROWS so that the bow finds it as ammunition.
        BuiltInRegistries.ITEM.tag(ItemTags.ARROWS, SpecialArrows.MODULAR.get().builtInRegistryHolder());
        ItemStack bow = new ItemStack(new BowItem(new Item.Properties()));
        bow.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of(Enchantments.INFINITY.identifier(), 1)));
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        player.getInventory().setItem(9, new ItemStack(SpecialArrows.MODULAR.get(), 16));
        bow.getItem().use(level, player, InteractionHand.MAIN_HAND);
        // Twenty ticks of drawing is a full vanilla bow draw before the release.
        for (int tick = 0; tick < 20; tick++) player.tick();
        player.releaseUsingItem();
        assertEquals(1, level.getEntitiesOfClass(SpecialArrow.class, player.getBoundingBox().inflate(8.0)).size());
        // Exactly one arrow is in flight, yet slot 9 still holds all 16.
        assertEquals(16, player.getInventory().getItem(9).getCount());
    }

    @Test
    void anArrowInSlowedTimeFliesAShorterStep() throws Throwable {
        inGame("slowedArrow");
    }

    public static void slowedArrow() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Slow", new ArrayList<>());
        // The first arrow flies in normal time and the second in slowed time, each over one tick
        // from the same start.
        double[] travelled = new double[2];
        for (int i = 0; i < 2; i++) {
            Arrow arrow = new Arrow(player.level(), player, new ItemStack(Items.ARROW), ItemStack.EMPTY);
            arrow.setPos(0.5, 80.0, 0.5);
            arrow.setDeltaMovement(new Vec3(1.0, 0.0, 0.0));
            // The second arrow is in a field that runs time at half speed.
            if (i == 1) ProjectileTimeSteps.prepare(arrow, 2.0);
            // With a speed of 1.0 along x, one tick moves a normal arrow 1.0 block.
            arrow.tick();
            travelled[i] = arrow.getX() - 0.5;
        }
        assertEquals(1.0, travelled[0], 1.0E-9);
        // A rate of 2.0 halves the step: 1.0 / 2.0 = 0.5, within 0.01.
        assertEquals(0.5, travelled[1], 0.01);
    }

    @Test
    void heldHandsKeepTheClientsHotbarSlotUntilTheServerSetsIt() throws Throwable {
        inGame("heldHotbar");
    }

    public static void heldHotbar() {
        TestGame.boot();
        // Adds the TITAN effect to PreventActionsAbility.HAND_CHANGES so that the effect blocks
        // changes of hand.
        BuiltInRegistries.MOB_EFFECT.tag(PreventActionsAbility.HAND_CHANGES, SerumEffects.TITAN);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(UUID.randomUUID(), "Held"));
        minecraft.player.addEffect(new MobEffectInstance(SerumEffects.TITAN, 200));
        minecraft.player.getInventory().setSelectedSlot(3);
        // While TITAN is active, the client's own choice of slot 3 is refused and the slot stays
        // at 0.
        assertEquals(0, minecraft.player.getInventory().getSelectedSlot());
        new ClientPacketListener().handleSetHeldSlot(new ClientboundSetHeldSlotPacket(3));
        // A slot set by the server's packet still applies, moving the selection to 3.
        assertEquals(3, minecraft.player.getInventory().getSelectedSlot());
    }
}
