/*
 * Drives GunMotion, WeaponCycles and Minigun and checks the animation values at chosen partial
 * ticks. GunMotion.shot starts both the recoil and the slide cycle from the held item, and each
 * level.tick advances their clock by one tick, so every assertion depends on the exact number of
 * ticks run. The minigun test needs no world, as Minigun.sample takes only numbers.
 */
package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.fenvilia.TestGame;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import org.junit.jupiter.api.Test;

/** The curves the gun models animate by: recoil kick, slide cycle and minigun spool. */
class WeaponMotionTest {
    private static final String PISTOL = "fenvilia:test_cycled_pistol";

    @Test
    void recoilKicksOverOneTickAndRecoversOverFive() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        ServerPlayer player = TestGame.player(server, "P", new ArrayList<>());
        assertEquals(0F, GunMotion.recoil(player, 0.5F));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        GunMotion.shot(player);
        // Half way through the first tick gives half the kick; one tick later, at partial 0, it is
        // the full kick of 1.
        assertEquals(0.5F, GunMotion.recoil(player, 0.5F), 1e-6);
        level.tick(() -> true);
        assertEquals(1F, GunMotion.recoil(player, 0F), 1e-6);
        for (int i = 0; i < 5; i++) level.tick(() -> true);
        assertEquals(0F, GunMotion.recoil(player, 0F));
    }

    @Test
    void slideTravelsOutByEjectionHoldsAndReturnsByTheCycleEnd() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        // Read from the asserts, this cycle moves out from tick 0 to 2, holds to 3 and returns by
        // 6, with a full travel of 0.8.
        if (FenviliaRegistries.WEAPONS.get(PISTOL).isEmpty()) FenviliaRegistries.WEAPONS.register(PISTOL,
                new RegistryEntries.Weapon(PISTOL, "minecraft:stick", 5F, 17, 30, 3, 1, 1, 1F, 3F, 0.01F, 60, 0, "",
                        "semi", "", "", 0F, "bullet", "", "", 0,
                        new RegistryEntries.WeaponCycle(0, 2, 3, 6, 0.8F, ""), Map.of(), 1F));
        ServerPlayer player = TestGame.player(server, "P", new ArrayList<>());
        ItemStack pistol = new ItemStack(Items.STICK);
        pistol.set(WeaponComponents.WEAPON.get(), Identifier.parse(PISTOL));
        player.setItemInHand(InteractionHand.MAIN_HAND, pistol);
        assertEquals(0F, WeaponCycles.travel(player, 0F));
        GunMotion.shot(player);
        // Half way to ejection: smoothstep(0.5) of the full travel.
        assertEquals(0.4F, WeaponCycles.travel(player, 1F), 1e-6);
        level.tick(() -> true);
        level.tick(() -> true);
        // Two ticks on at partial 0.5 the time is 2.5, between ejection and the return at 3, so
        // the slide holds at the full 0.8.
        assertEquals(0.8F, WeaponCycles.travel(player, 0.5F), 1e-6);
        // Returning from tick 3 to 6: at 4.5 it is half way back.
        for (int i = 0; i < 2; i++) level.tick(() -> true);
        assertEquals(0.4F, WeaponCycles.travel(player, 0.5F), 1e-6);
        for (int i = 0; i < 2; i++) level.tick(() -> true);
        assertEquals(0F, WeaponCycles.travel(player, 0F));
    }

    @Test
    void minigunSpoolIsTheClosedFormOfOneSpeedStepPerTick() {
        // From rest, 20 ticks of spool-up then 10 at full speed: 400 speed-ticks, two turns.
        Minigun.Spin up = Minigun.sample(0, 0, 1, 30);
        assertEquals(20, up.speed());
        // The angle grows 36/20 = 1.8 degrees per speed-tick: the 20-tick ramp gives 200 and 10
        // ticks at 20 give 200 more, and 400 times 1.8 is 720.
        assertEquals(720, up.angle(), 1e-9);
        // Spinning down from full speed stops after 20 ticks and then stays put.
        Minigun.Spin down = Minigun.sample(90, 20, -1, 40);
        assertEquals(0, down.speed());
        // Down from 20 to 0 covers 200 speed-ticks, 360 degrees, and the 20 ticks left over add
        // nothing.
        assertEquals(90 + 36 * 200 / 20.0, down.angle(), 1e-9);
        assertEquals(new Minigun.Spin(10, 5), Minigun.sample(10, 5, 0, 0));
        // A direction of 0 holds the speed: over 0 ticks nothing changes, and 4 ticks at speed 5
        // add 20 times 1.8, 36 degrees.
        assertEquals(10 + 36 * 5 * 4 / 20.0, Minigun.sample(10, 5, 0, 4).angle(), 1e-9);
    }
}
