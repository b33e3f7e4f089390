/*
 * Builds a player with a bullet belt in inventory slot 3, 40 registered rounds in slot 10 and 5
 * diamonds in slot 11, then drives QuiverMenu with clicks. The belt's own slots come first in the
 * menu, from 0 up to Quiver.SLOTS, and the player's inventory slots follow, which slotOf relies
 * on. Each test gets a fresh server, player and menu from openBelt; the round type is registered
 * once for the class.
 */
package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.fenvilia.TestGame;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bullet belt's six-slot menu: restocking by shift-click, what it refuses, and the selection. */
class QuiverMenuTest {
    /**
     * Registered as a bullet so that paper tagged with it counts as ammunition for the belt.
     */
    private static final String ROUND = "fenvilia:test_belt_round";
    private ServerPlayer player;
    private ItemStack belt;
    private QuiverMenu menu;

    @BeforeAll
    static void register() {
        TestGame.boot();
        // Registration is skipped when the id already exists, so running this setup again does not
        // register it twice.
        if (FenviliaRegistries.BULLETS.byId(ROUND).isEmpty()) FenviliaRegistries.BULLETS.register(ROUND,
                new RegistryEntries.Bullet(ROUND, "minecraft:paper", 1F, 0F, false, false, List.of(), 0, 0F, 0F, 0F, 0F,
                        "", false, null, "", null, "bullet", "bullet", "", ""));
    }

    private static ItemStack rounds(int count) {
        ItemStack stack = new ItemStack(Items.PAPER, count);
        stack.set(WeaponComponents.BULLET.get(), Identifier.parse(ROUND));
        return stack;
    }

    /** The menu slot showing the player's inventory slot {@code index}. */
    private int slotOf(int index) {
        // Starts past the belt's slots and matches by container identity, so only slots backed by
        // the player's inventory are considered.
        for (int i = Quiver.SLOTS; i < menu.slots.size(); i++)
            if (menu.slots.get(i).container == player.getInventory() && menu.slots.get(i).getContainerSlot() == index) return i;
        throw new AssertionError("no slot for inventory " + index);
    }

    @BeforeEach
    void openBelt() {
        MinecraftServer server = new MinecraftServer();
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "P"));
        belt = new ItemStack(Quiver.BELT.get());
        player.getInventory().setItem(3, belt);
        player.getInventory().setItem(10, rounds(40));
        player.getInventory().setItem(11, new ItemStack(Items.DIAMOND, 5));
        menu = new QuiverMenu(1, player.getInventory(), 3);
    }

    @Test
    void shiftClickedRoundsAreStoredOnTheBeltAndOtherItemsStayOut() {
        assertSame(Quiver.Kind.BULLETS, Quiver.kind(belt));
        // Quick-moving all 40 rounds leaves inventory slot 10 empty and puts the whole stack into
        // belt slot 0.
        menu.clicked(slotOf(10), 0, ContainerInput.QUICK_MOVE, player);
        assertTrue(player.getInventory().getItem(10).isEmpty());
        assertEquals(40, Quiver.contents(belt).get(0).getCount());
        assertEquals(ROUND, WeaponService.bullet(Quiver.ammo(belt)).orElseThrow().id());

        // Diamonds carry no BULLET component, so quick-moving them leaves all 5 in slot 11 and
        // every belt slot after 0 empty.
        menu.clicked(slotOf(11), 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(5, player.getInventory().getItem(11).getCount());
        assertTrue(Quiver.contents(belt).stream().skip(1).allMatch(ItemStack::isEmpty));

        // Taking rounds back out empties the belt slot again.
        menu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
        assertTrue(Quiver.contents(belt).get(0).isEmpty());
    }

    @Test
    void theOpenBeltCannotBeMovedAndTheMenuClosesWhenItIsGone() {
        // Neither a shift-click on the belt itself nor a swap with hotbar key 3 into belt slot 0
        // may move the open belt.
        menu.clicked(slotOf(3), 0, ContainerInput.QUICK_MOVE, player);
        menu.clicked(0, 3, ContainerInput.SWAP, player);
        assertSame(belt, player.getInventory().getItem(3));
        assertTrue(menu.stillValid(player));
        // A copy is an equal stack but a different object, and stillValid turns false, so the menu
        // tracks the very stack it was opened on.
        player.getInventory().setItem(3, belt.copy());
        assertFalse(menu.stillValid(player));
    }

    @Test
    void selectionSkipsEmptySlotsAndCyclesThroughFilledOnes() {
        // Belt slots 1 and 4 get rounds and the rest stay empty, so selection starts at 1 and
        // cycling goes 1, 4, then back to 1.
        List<ItemStack> contents = new java.util.ArrayList<>(Quiver.contents(belt));
        contents.set(1, rounds(8));
        contents.set(4, rounds(2));
        Quiver.store(belt, contents);
        assertEquals(1, Quiver.selected(belt));
        assertEquals(4, Quiver.cycle(belt));
        assertEquals(1, Quiver.cycle(belt));
        assertEquals(1, menu.selected());
    }
}
