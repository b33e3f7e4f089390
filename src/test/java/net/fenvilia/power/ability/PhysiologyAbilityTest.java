/*
 * Checks physiology in its fire, oxygen, saturation and vision modes. The first three are granted
 * without a state, so the single tick after the player is set alight, short of air and hungry
 * already restores each condition. Vision follows a held key, and its night vision goes away when
 * the key is released.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.Test;

/** physiology keeps one body condition topped up while enabled, and only up to its ceiling. */
class PhysiologyAbilityTest {
    /**
     * Closes the vision ability's JSON with a held key bind, no conditions, and its closing
     * braces.
     */
    private static final String HELD = ",\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}";

    @Test
    void fireAirAndFoodAreRestoredButFoodStopsAtEighteen() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "fire", "{\"type\":\"fenvilia:physiology\",\"mode\":\"fire\"}");
        PowerTestGame.grant(player, "air", "{\"type\":\"fenvilia:physiology\",\"mode\":\"oxygen\"}");
        PowerTestGame.grant(player, "food", "{\"type\":\"fenvilia:physiology\",\"mode\":\"saturation\"}");
        player.igniteForSeconds(5);
        player.setAirSupply(10);
        player.getFoodData().setFoodLevel(9);
        PowerTestGame.tick(player, 1);
        assertFalse(player.isOnFire());
        assertEquals(player.getMaxAirSupply(), player.getAirSupply());
        assertEquals(13, player.getFoodData().getFoodLevel(), "two food points on activation and two on the tick");
        // Five more ticks at 2 food each would reach 23, but the level climbs to 15 and 17 and
        // then stops at 18.
        PowerTestGame.tick(player, 5);
        assertEquals(18, player.getFoodData().getFoodLevel());
        // 19 is over the ceiling of 18, so the tick must leave it unchanged rather than pull it
        // down.
        player.getFoodData().setFoodLevel(19);
        PowerTestGame.tick(player, 1);
        assertEquals(19, player.getFoodData().getFoodLevel(), "a fuller stomach is left alone");
    }

    @Test
    void visionGrantsNightVisionAtItsLevelAndTakesItAwayOnRelease() {
        ServerPlayer player = PowerTestGame.player();
        AbilityInstance<?> vision = PowerTestGame.grant(player, "vision",
                "{\"type\":\"fenvilia:physiology\",\"mode\":\"vision\",\"vision_level\":2" + HELD).getAbilities().get("vision");
        KeyBindEnablingHandler key = (KeyBindEnablingHandler) vision.getAbility().getStateManager().getEnablingHandler();
        key.onKeyPressed(player, vision);
        PowerTestGame.tick(player, 2);
        // A vision_level of 2 shows as amplifier 1, one below the configured level.
        assertEquals(1, player.getEffect(MobEffects.NIGHT_VISION).getAmplifier());
        key.onKeyReleased(player, vision);
        PowerTestGame.tick(player, 1);
        assertFalse(player.hasEffect(MobEffects.NIGHT_VISION));
    }
}
