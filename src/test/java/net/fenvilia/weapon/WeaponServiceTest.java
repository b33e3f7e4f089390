/*
 * Registers a 30-round rifle and two round types, ROUND on paper and SLUG on diamonds, then
 * reloads a rifle held in the main hand of a fresh player for each test. WeaponService reads
 * rounds from the inventory and offhand, writes the result into the MAGAZINE component and puts
 * rounds taken out back into the inventory. reload also takes the stack to load and refuses one
 * that is not the held rifle.
 */
package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.fenvilia.TestGame;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reloading a held gun from the carried rounds. */
class WeaponServiceTest {
    private static final String RIFLE = "fenvilia:test_rifle", ROUND = "fenvilia:test_round", SLUG = "fenvilia:test_slug";
    private ServerPlayer player;
    private ItemStack rifle;

    @BeforeAll
    static void registerComponentsAndContent() {
        TestGame.boot();
        // A 30-round rifle and two rounds of its family, as an addon pack defines them.
        if (FenviliaRegistries.WEAPONS.get(RIFLE).isEmpty()) FenviliaRegistries.WEAPONS.register(RIFLE,
                new RegistryEntries.Weapon(RIFLE, "minecraft:stick", 6F, 30, 40, 4, 1, 1, 1F, 3F, 0.01F, 60, 0, "",
                        "semi", "", "", 0F, "bullet", "", "", 0, null, Map.of(), 1F));
        // Each pair is a bullet id and the item its rounds use; registration is skipped when the
        // id already exists.
        for (var round : List.of(List.of(ROUND, "minecraft:paper"), List.of(SLUG, "minecraft:diamond"))) {
            if (FenviliaRegistries.BULLETS.byId(round.get(0)).isEmpty()) FenviliaRegistries.BULLETS.register(round.get(0),
                    new RegistryEntries.Bullet(round.get(0), round.get(1), 1F, 0F, false, false, List.of(), 0, 0F, 0F, 0F, 0F,
                            "", false, null, "", null, "bullet", "bullet", "", ""));
        }
    }

    /**
     * A stack becomes ammunition of a round through the BULLET component naming it.
     */
    private static ItemStack rounds(String bullet, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.set(WeaponComponents.BULLET.get(), Identifier.parse(bullet));
        return stack;
    }

    @BeforeEach
    void armedPlayer() {
        MinecraftServer server = new MinecraftServer();
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "P"));
        rifle = new ItemStack(Items.STICK);
        rifle.set(WeaponComponents.WEAPON.get(), Identifier.parse(RIFLE));
        // The main hand is the selected hotbar slot, slot 0 on a new player, which the second test
        // relies on when filling slots 1 to 34.
        player.setItemInHand(InteractionHand.MAIN_HAND, rifle);
    }

    @Test
    void reloadFillsTheMagazineFromInventoryBeforeTheOffhand() {
        player.getInventory().setItem(5, rounds(ROUND, Items.PAPER, 20));
        player.getInventory().setItem(9, rounds(ROUND, Items.PAPER, 20));
        player.setItemInHand(InteractionHand.OFF_HAND, rounds(ROUND, Items.PAPER, 20));
        assertTrue(WeaponService.canReload(player));
        // 30 are needed: all 20 from slot 5, then 10 from slot 9, leaving 10 there; the offhand's
        // 20 stay untouched because inventory slots are taken first.
        assertTrue(WeaponService.reload(player, rifle));
        assertEquals(new WeaponComponents.Magazine(ROUND, 30, false, false), WeaponService.magazine(rifle));
        assertTrue(player.getInventory().getItem(5).isEmpty());
        assertEquals(10, player.getInventory().getItem(9).getCount());
        assertEquals(20, player.getOffhandItem().getCount());
        // Full of the same round: nothing to do.
        assertFalse(WeaponService.canReload(player));
        assertFalse(WeaponService.reload(player, rifle));
        // A stack other than the one planned for is refused.
        assertFalse(WeaponService.reload(player, rifle.copy()));
    }

    @Test
    void switchingRoundsReturnsTheOldOnesUnlessTheInventoryIsFull() {
        // 12 ROUND are already loaded and the only other ammunition is 40 SLUG in slot 35, so
        // reloading means swapping round types.
        rifle.set(WeaponComponents.MAGAZINE.get(), new WeaponComponents.Magazine(ROUND, 12, true, false));
        // The rifle is held in hotbar slot 0; the rest of the inventory is full.
        player.getInventory().setItem(35, rounds(SLUG, Items.DIAMOND, 40));
        // Full stacks of sticks in slots 1 to 34 leave no free slot for the 12 paper rounds that
        // would come out.
        for (int slot = 1; slot < 35; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STICK, 64));
        // No room for the 12 rounds taken out: nothing changes.
        assertFalse(WeaponService.reload(player, rifle));
        // The refusal is all or nothing: the slugs in slot 35 and the 12 loaded rounds are both
        // unchanged.
        assertEquals(40, player.getInventory().getItem(35).getCount());
        assertEquals(12, WeaponService.magazine(rifle).rounds());

        player.getInventory().setItem(20, ItemStack.EMPTY);
        assertTrue(WeaponService.reload(player, rifle));
        // The magazine now holds 30 SLUG, leaving 40 - 30 = 10 in slot 35, and the 12 old rounds
        // come back as paper in the freed slot 20.
        assertEquals(new WeaponComponents.Magazine(SLUG, 30, true, false), WeaponService.magazine(rifle));
        assertEquals(10, player.getInventory().getItem(35).getCount());
        assertTrue(player.getInventory().getItem(20).is(Items.PAPER));
        assertEquals(12, player.getInventory().getItem(20).getCount());
    }
}
