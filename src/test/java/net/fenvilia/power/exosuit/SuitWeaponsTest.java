/*
 * Tests the suit's mounted weapons: how fitted modules count their rounds, when a missile is
 * chambered, and how each load method pulls ammo from the player's inventory and what it reports.
 * The helpers put rounds into a module's container and pass modules to SuitParts.create, so counts
 * are read back from the built part. Boot adds plain items for any weapon module or round id not
 * yet registered.
 */
package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loading, ammo counts and firing gates of the exosuit's mounted weapons. */
class SuitWeaponsTest {
    @BeforeAll
    static void boot() {
        TestGame.boot();
        // The weapon modules and their rounds come from another addon pack; Palladium makes them
        // plain items, as TestGame does for this mod's own addon items.
        for (String id : List.of(WristMissiles.MODULE, WristMissiles.BUNKER, HeavyShoulderMissiles.module(false),
                ShoulderGuns.MODULE, FlareSystems.MODULE, FlareSystems.AMMO, ArmLasers.IDS[0],
                PropulsionGrenades.IDS[0], PropulsionGrenades.AMMO)) {
            Identifier key = Identifier.parse(id);
            // Only ids still missing from the registry are registered.
            if (!BuiltInRegistries.ITEM.containsKey(key)) BuiltInRegistries.ITEM.register(key, new Item(new Item.Properties()));
        }
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(AssemblyDefinitions.item(id), count);
    }

    /**
     * Replaces the module's container with the given rounds and returns the same stack.
     */
    private static ItemStack holding(ItemStack module, ItemStack... contents) {
        module.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(contents)));
        return module;
    }

    private static List<ItemStack> suit(Identifier model, ItemStack... modules) {
        return SuitParts.create(model, "Test", AssemblyBench.colors(model), 0, List.of(modules));
    }

    private static ServerPlayer player(String name) {
        return TestGame.player(TestGame.server(), name, new ArrayList<>());
    }

    @Test
    void wristMissilesCountOnlyOneLauncherWithinItsCapacity() {
        ItemStack chest = suit(AssemblyDefinitions.MARK2, holding(stack(WristMissiles.MODULE, 1), stack("fenvilia:missile", 3))).get(1);
        // Three missiles count as 3. The missile mode is installed, but bunker and an empty mode
        // name are not.
        assertEquals(3, WristMissiles.count(chest, false));
        assertTrue(WeaponModes.installed(chest, WeaponModes.MISSILE));
        assertFalse(WeaponModes.installed(chest, WeaponModes.BUNKER));
        assertFalse(WeaponModes.installed(chest, ""));
        // Five missiles overfill a four-round wrist launcher, which then reads as empty.
        ItemStack over = suit(AssemblyDefinitions.MARK2, holding(stack(WristMissiles.MODULE, 1), stack("fenvilia:missile", 5))).get(1);
        // The overfilled launcher still counts as installed; only its round count drops to 0.
        assertTrue(WristMissiles.installed(over));
        assertEquals(0, WristMissiles.count(over, false));
        // Two launchers, or a Mark V chest, fit none.
        assertFalse(WristMissiles.installed(suit(AssemblyDefinitions.MARK2, stack(WristMissiles.MODULE, 1), stack(WristMissiles.MODULE, 1)).get(1)));
        assertFalse(WristMissiles.installed(suit(AssemblyDefinitions.MARK5, stack(WristMissiles.MODULE, 1)).get(1)));
        // A heavy chest takes the shoulder module and holds six.
        ItemStack heavy = suit(AssemblyDefinitions.HEAVY1, holding(stack(HeavyShoulderMissiles.module(false), 1), stack("fenvilia:missile", 6))).get(1);
        // A heavy chest with the shoulder module reports all six missiles.
        assertEquals(6, WristMissiles.count(heavy, false));
        // The wrist module is not accepted on a heavy chest.
        assertFalse(WristMissiles.installed(suit(AssemblyDefinitions.HEAVY1, stack(WristMissiles.MODULE, 1)).get(1)));
    }

    @Test
    void aMissileIsChamberedOnlyWithRoundsAndOnceTheLauncherIsReady() {
        ServerPlayer player = player("Gunner");
        ItemStack launcher = holding(stack(WristMissiles.MODULE, 1), stack("fenvilia:missile", 2));
        // READY is a game time 10 ticks ahead, so the launcher isn't ready yet and nothing is
        // chambered.
        launcher.set(MissileSystems.READY.get(), player.level().getGameTime() + 10);
        player.setItemSlot(EquipmentSlot.CHEST, suit(AssemblyDefinitions.MARK2, launcher).get(1));
        assertFalse(WristMissiles.chambered(player, false));
        launcher.remove(MissileSystems.READY.get());
        // The suit is rebuilt from the changed launcher so that the worn chest carries the cleared
        // READY value.
        player.setItemSlot(EquipmentSlot.CHEST, suit(AssemblyDefinitions.MARK2, launcher).get(1));
        assertTrue(WristMissiles.chambered(player, false));
        // The selector counts the 2 rounds held in the worn launcher.
        assertEquals(2, WeaponModes.count(player, WeaponModes.MISSILE));
        player.setItemSlot(EquipmentSlot.CHEST, suit(AssemblyDefinitions.MARK2, stack(WristMissiles.MODULE, 1)).get(1));
        // A launcher with no rounds can't chamber even when ready.
        assertFalse(WristMissiles.chambered(player, false));
    }

    @Test
    void shoulderGunsFillTheMagazineThenTheReserveAndRefuseWithoutBullets() {
        ServerPlayer player = player("Shoulder");
        ItemStack chest = suit(AssemblyDefinitions.MARK2, stack(ShoulderGuns.MODULE, 1)).get(1);
        player.getInventory().setItem(0, stack(ShoulderGuns.AMMO, 20));
        // Twenty bullets fill the magazine to 8 and put the other 12 in the 64-round reserve,
        // emptying the stack.
        assertEquals("Shoulder magazine: 8/8; reserve: 12/64.", ShoulderGuns.load(player, chest));
        assertEquals(8, ShoulderGuns.count(chest));
        assertEquals(12, ShoulderGuns.reserve(chest));
        assertTrue(player.getInventory().getItem(0).isEmpty());
        // With no bullets left, the second load is refused with this message.
        assertEquals("Ordinary bullets are required.", ShoulderGuns.load(player, chest));
        // Heavy chests have no shoulder guns.
        ItemStack heavy = suit(AssemblyDefinitions.HEAVY1, stack(ShoulderGuns.MODULE, 1)).get(1);
        // A heavy chest refuses the load even though the module is fitted.
        assertEquals("Fit a valid Shoulder Guns I module first.", ShoulderGuns.load(player, heavy));
    }

    @Test
    void flaresLoadSixteenIntoTheLeggingsAndThenReportFull() {
        ServerPlayer player = player("Flares");
        ItemStack legs = suit(AssemblyDefinitions.MARK2).get(2);
        // The flare module goes straight into the leggings' container, because the suit helper
        // only fits modules to the chest.
        holding(legs, stack(FlareSystems.MODULE, 1));
        player.getInventory().setItem(3, stack(FlareSystems.AMMO, 20));
        assertEquals("Flares loaded: 16/16.", FlareSystems.load(player, legs));
        // Of 20 flares, 16 are loaded and 4 are left.
        assertEquals(4, player.getInventory().getItem(3).getCount());
        assertEquals("Flare magazine is full.", FlareSystems.load(player, legs));
        // The selector reads flares from the worn leggings.
        player.setItemSlot(EquipmentSlot.LEGS, legs);
        assertEquals(16, WeaponModes.count(player, WeaponModes.FLARES));
        ItemStack heavyLegs = holding(suit(AssemblyDefinitions.HEAVY1).get(2), stack(FlareSystems.MODULE, 1));
        // Heavy leggings refuse even with the flare module in them.
        assertEquals("Fit a Flare Launcher in leggings first.", FlareSystems.load(player, heavyLegs));
    }

    @Test
    void anArmLaserTakesOneNuggetOnItsOwnArmOnly() {
        ServerPlayer player = player("Laser");
        // The laser is bound to arm 0.
        ItemStack chest = suit(AssemblyDefinitions.MARK6, ArmWeaponSlots.bind(stack(ArmLasers.IDS[0], 1), 0)).get(1);
        assertEquals("Palladium Nugget required.", ArmLasers.load(player, chest, 0));
        player.getInventory().setItem(5, stack(ArmLasers.AMMO, 3));
        // The arm-1 refusal takes no ammo, since after the arm-0 charge only one of the 3 nuggets
        // is gone.
        assertEquals("Fit the laser first.", ArmLasers.load(player, chest, 1));
        assertEquals("Laser charged.", ArmLasers.load(player, chest, 0));
        assertEquals(1, ArmLasers.total(chest));
        assertEquals(2, player.getInventory().getItem(5).getCount());
        // After charging, the selector sees the laser mode as installed.
        assertTrue(WeaponModes.installed(chest, "laser"));
        // A Mark II chest carries no lasers.
        assertFalse(ArmLasers.installed(suit(AssemblyDefinitions.MARK2, ArmWeaponSlots.bind(stack(ArmLasers.IDS[0], 1), 0)).get(1), 0));
    }

    @Test
    void propulsionGrenadesLoadEightAndThenReportAFullMagazine() {
        ServerPlayer player = player("Grenadier");
        // The launcher is bound to arm 1, and the first load fails because no grenades are
        // carried.
        ItemStack chest = suit(AssemblyDefinitions.MARK6, ArmWeaponSlots.bind(stack(PropulsionGrenades.IDS[1], 1), 1)).get(1);
        assertEquals("Propulsion Grenades required.", PropulsionGrenades.load(player, chest, 1));
        player.getInventory().setItem(0, stack(PropulsionGrenades.AMMO, 10));
        assertEquals("Grenades loaded: 8/8.", PropulsionGrenades.load(player, chest, 1));
        // Ten grenades load 8 and leave 2, and the next load reports a full magazine.
        assertEquals(2, player.getInventory().getItem(0).getCount());
        assertEquals(8, PropulsionGrenades.capacity(chest));
        assertEquals("Magazine full.", PropulsionGrenades.load(player, chest, 1));
        // Arm 0 has no launcher, so this load is refused with the fit message.
        assertEquals("Fit the launcher first.", PropulsionGrenades.load(player, chest, 0));
    }
}
