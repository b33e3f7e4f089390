/*
 * Checks that the temporalis effect makes a player superhuman as soon as it is added, and that
 * once it runs out the tag is dropped and temporalis sickness is applied.
 */
package net.fenvilia.power;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.fenvilia.TestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** Effects the game adds and lets run out, as the stand-in game ticks them. */
class SerumEffectsTest {
    @Test
    void temporalisEmpowersAndItsSicknessFollowsOnceItRunsOut() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Temporal", new ArrayList<>());
        // The effect as the game's registry holds it, as /effect gives it.
        player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.get(Identifier.parse("fenvilia:temporalis")).orElseThrow(), 3));
        // The tag is checked right after addEffect, before any tick, so the powers are granted at
        // the effect's start.
        assertTrue(player.entityTags().contains("fenvilia.superhuman"), "the effect's start grants the powers");
        // Four server and player ticks outlast the effect's 3-tick duration; one more server tick
        // then comes before the checks.
        for (int tick = 0; tick < 4; tick++) {
            server.tickServer();
            player.tick();
        }
        server.tickServer();
        assertFalse(player.hasEffect(SerumEffects.TEMPORALIS));
        assertTrue(player.hasEffect(SerumEffects.TEMPORALIS_SICKNESS), "the sickness follows the effect's end");
        assertFalse(player.entityTags().contains("fenvilia.superhuman"));
    }
}
