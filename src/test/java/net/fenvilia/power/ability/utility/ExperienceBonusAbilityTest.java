/*
 * Checks experience_bonus by posting PlayerXpEvent.PickupXp events directly, without a real
 * pickup, so totalExperience changes only by what the ability's handler adds. pickUp wraps a new
 * orb of the given value in that event for the player.
 */
package net.fenvilia.power.ability.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import org.junit.jupiter.api.Test;

/** experience_bonus: an orb picked up gives extra raw XP by the highest enabled multiplier only. */
class ExperienceBonusAbilityTest {
    private static void pickUp(ServerPlayer player, int value) {
        NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, new ExperienceOrb(player.level(), 0, 64, 0, value)));
    }

    @Test
    void highestMultiplierWinsAndTheTotalIsCappedAtTheIntegerLimit() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "triple", "{\"type\":\"fenvilia:experience_bonus\",\"multiplier\":3}");
        PowerTestGame.grant(player, "double", "{\"type\":\"fenvilia:experience_bonus\",\"multiplier\":2}");
        pickUp(player, 7);
        // Both instances are granted but not yet ticked, so neither is enabled and the orb adds
        // nothing.
        assertEquals(0, player.totalExperience, "not before the abilities' first tick");
        PowerTestGame.tick(player, 1);
        pickUp(player, 7);
        // With multipliers 3 and 2, the 7-point orb adds 7 × (3 − 1) = 14; the 2× instance does
        // not stack on top of that.
        assertEquals(14, player.totalExperience);
        // Adding 14 to MAX_VALUE − 5 would overflow an int, so the total is clamped at
        // Integer.MAX_VALUE instead of wrapping negative.
        player.totalExperience = Integer.MAX_VALUE - 5;
        pickUp(player, 7);
        assertEquals(Integer.MAX_VALUE, player.totalExperience);
    }
}
