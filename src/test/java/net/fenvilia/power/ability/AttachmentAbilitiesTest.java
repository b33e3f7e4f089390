/*
 * Exercises abilities that keep their state in attachments, granting each one to a fresh player as
 * a power decoded from JSON and driving it with key presses and ticks. The attachment is then read
 * back through PlayerAttachments. The upgrade, draw and toggle abilities act on a purchase, so the
 * tests set the BOUGHT component and check whether the ability clears it. The meter and attribute
 * abilities act on each tick while a source or the key is on. Most tests also check that the codec
 * rejects an out-of-range setting.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.registry.PalladiumRegistryKeys;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.Test;

/**
 * Abilities that keep their state in an attachment named by power data. The tree's own attachments
 * of the right value type (integer, float, boolean) stand in for the addon-defined ones, which exist
 * only under the launcher.
 */
class AttachmentAbilitiesTest {
    /**
     * An integer attachment that starts at 0 on a fresh player, as the first test shows.
     */
    private static final String INT = "fenvilia:electrokinesis/capacity_tier";
    /**
     * A float attachment, used both as a meter value and as a development factor.
     */
    private static final String FLOAT = "fenvilia:exosuit_laser_sweep_yaw";
    /**
     * JSON fragment that enables an ability only while its key is held, with no extra conditions;
     * it is spliced into the ability JSON after a comma.
     */
    private static final String HELD = "\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}";

    /**
     * Abilities decoded with HELD get this key bind handler; the cast fails for any ability
     * without it.
     */
    private static KeyBindEnablingHandler key(AbilityInstance<?> instance) {
        return (KeyBindEnablingHandler) instance.getAbility().getStateManager().getEnablingHandler();
    }

    /** One enabling of a held ability: press, tick, release, tick. */
    private static void use(ServerPlayer player, AbilityInstance<?> instance) {
        // The tick between press and release lets the enabled ability act once; the release and
        // the second tick disable it before the next use.
        key(instance).onKeyPressed(player, instance);
        PowerTestGame.tick(player, 1);
        key(instance).onKeyReleased(player, instance);
        PowerTestGame.tick(player, 1);
    }

    @Test
    void upgradeStepsTowardTheLimitAndReopensTheNodeUntilItIsReached() {
        ServerPlayer player = PowerTestGame.player();
        AbilityInstance<?> upgrade = PowerTestGame.grant(player, "upgrade", "{\"type\":\"fenvilia:attachment_upgrade\",\"attachment\":\""
                + INT + "\",\"step\":2,\"limit\":3," + HELD + "}").getAbilities().get("upgrade");
        // Without BOUGHT set, the ability does nothing even when enabled.
        use(player, upgrade);
        assertEquals(0, (Integer) PlayerAttachments.get(player, INT), "nothing happens without a purchase");

        upgrade.set(PalladiumDataComponents.Abilities.BOUGHT.get(), true);
        use(player, upgrade);
        // Step 2 from 0 gives 2, still below the limit of 3, so the ability clears BOUGHT and the
        // node can be bought again.
        assertEquals(2, (Integer) PlayerAttachments.get(player, INT));
        assertFalse(upgrade.get(PalladiumDataComponents.Abilities.BOUGHT.get()), "reopened below the limit");

        upgrade.set(PalladiumDataComponents.Abilities.BOUGHT.get(), true);
        use(player, upgrade);
        // The next step would give 4, which is clamped to 3; at the limit BOUGHT stays set.
        assertEquals(3, (Integer) PlayerAttachments.get(player, INT), "clamped onto the limit");
        assertTrue(upgrade.get(PalladiumDataComponents.Abilities.BOUGHT.get()), "stays bought at the limit");

        // A step of 0 is rejected at decode with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"fenvilia:attachment_upgrade\",\"attachment\":\"" + INT + "\",\"step\":0,\"limit\":3}"));
    }

    @Test
    void randomAttachmentDrawsOnlyWhileTheValueIsUnset() {
        ServerPlayer player = PowerTestGame.player();
        AbilityInstance<?> draw = PowerTestGame.grant(player, "draw", "{\"type\":\"fenvilia:random_attachment\",\"attachment\":\""
                + INT + "\",\"values\":[2]," + HELD + "}").getAbilities().get("draw");
        // With a single value in the list the draw is certain: the starting 0 becomes 2.
        use(player, draw);
        assertEquals(2, (Integer) PlayerAttachments.get(player, INT));
        // Once a value other than 0 is present, a later use keeps it.
        PlayerAttachments.set(player, INT, 3);
        use(player, draw);
        assertEquals(3, (Integer) PlayerAttachments.get(player, INT), "an assigned value is kept");

        // A value list containing 0 is rejected, 0 being the value the draw treats as unset.
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"fenvilia:random_attachment\",\"attachment\":\"" + INT + "\",\"values\":[1,0]}"));
    }

    @Test
    void chargeMeterRisesWhileASourceIsOnAndDecaysOtherwiseWithinItsBounds() {
        ServerPlayer player = PowerTestGame.player();
        // Both abilities go into one power so the meter can name boost as a source by its key; the
        // key "missing" matches no ability.
        Map<String, Ability> abilities = new LinkedHashMap<>();
        abilities.put("boost", PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:zoom\"," + HELD + "}"));
        abilities.put("meter", PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:charge_meter\",\"attachment\":\"" + FLOAT
                + "\",\"sources\":{\"boost\":20,\"missing\":500},\"maximum\":3,\"decay_per_second\":4}"));
        PowerInstance power = new PowerInstance(player, Identifier.parse("test:meter"), Holder.direct(new Power(abilities)), abilities);
        PowerUtil.getPowerHandler(player).addPowerInstance(power);
        AbilityInstance<?> boost = power.getAbilities().get("boost");

        // Two ticks with nothing on: decay would push the value below zero, but it stays at 0.
        PowerTestGame.tick(player, 2);
        assertEquals(0F, (Float) PlayerAttachments.get(player, FLOAT), "never below zero; an unknown source adds nothing");
        key(boost).onKeyPressed(player, boost);
        PowerTestGame.tick(player, 2);
        // Source rates are per second over 20 ticks, so boost's 20 adds 1 per tick and two ticks
        // give 2.
        assertEquals(2F, (Float) PlayerAttachments.get(player, FLOAT), 1e-5, "20 per second is 1 per tick");
        PowerTestGame.tick(player, 3);
        // Three more ticks would reach 5, but the value stops at the maximum of 3.
        assertEquals(3F, (Float) PlayerAttachments.get(player, FLOAT), "held at the maximum");
        key(boost).onKeyReleased(player, boost);
        PowerTestGame.tick(player, 5);
        // Once released, the meter decays by 4 / 20 = 0.2 per tick, so five ticks take it from 3
        // down to 2.
        assertEquals(2F, (Float) PlayerAttachments.get(player, FLOAT), 1e-5, "4 per second is 0.2 per tick");
    }
    @Test
    void attachmentAttributeAddsTheStrongestLimitedSourceWhileEnabled() {
        ServerPlayer player = PowerTestGame.player();
        AttributeInstance value = player.getAttribute(BuiltInRegistries.ATTRIBUTE.get(Identifier.parse("fenvilia:stamina_replenishment")).orElseThrow());
        // A base value of 1.0 lets the check below tell the ability's addition apart from the
        // base.
        value.setBaseValue(1.0);
        PlayerAttachments.set(player, INT, 3);
        PlayerAttachments.set(player, FLOAT, 0.5F);
        PlayerAttachments.set(player, "fenvilia:exosuit_arm_lasers", 40);
        PlayerAttachments.set(player, "fenvilia:perception_fuse_rate", 1F);
        PlayerAttachments.set(player, "fenvilia:active_time_fields", 1);
        AbilityInstance<?> stat = PowerTestGame.grant(player, "stat", "{\"type\":\"fenvilia:attachment_attribute\",\"attachment\":\"" + INT
                + "\",\"development\":\"" + FLOAT + "\",\"division\":0.5,\"attribute\":\"fenvilia:stamina_replenishment\","
                + "\"additional_sources\":[{\"attachment\":\"fenvilia:exosuit_arm_lasers\",\"development\":\"fenvilia:perception_fuse_rate\"}],"
                + "\"limiter\":\"fenvilia:active_time_fields\"," + HELD + "}").getAbilities().get("stat");
        key(stat).onKeyPressed(player, stat);
        PowerTestGame.tick(player, 2);
        // Sources give (3 - 1) / 0.5 * 0.5 = 2 and (40 - 1) / 0.5 * 1 = 78: the stronger one counts, they do not add up.
        assertEquals(79.0, value.getValue(), 1e-9);
        key(stat).onKeyReleased(player, stat);
        PowerTestGame.tick(player, 1);
        // Releasing the key and ticking once removes the addition, leaving the base 1.0.
        assertEquals(1.0, value.getValue(), 1e-9);

        // A division of 0 is rejected, checked here with refuses instead of an exception.
        assertTrue(PowerTestGame.refuses(Ability.CODEC, "{\"type\":\"fenvilia:attachment_attribute\",\"attachment\":\"" + INT
                + "\",\"development\":\"" + FLOAT + "\",\"division\":0}"));
    }
    @Test
    void toggleFlipsTheValueOncePerPurchaseOfAHeldPower() {
        ServerPlayer player = PowerTestGame.player();
        String flag = "fenvilia:grenade_deployed";
        Identifier id = Identifier.parse("test:attachment_toggle");
        Map<String, Ability> abilities = Map.of("toggle", PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"fenvilia:attachment_toggle\",\"attachment\":\"" + flag + "\"}"));
        Registry<Power> powers = Registry.forKey(PalladiumRegistryKeys.POWER);
        // The registry is shared across tests, so an id that is already registered is reused
        // instead of being registered again.
        Holder<Power> power = powers.containsKey(id) ? powers.get(id).orElseThrow() : powers.register(id, new Power(abilities));
        // The same ability is also granted under test:unheld, an id never added to the superpower
        // handler, to show that a purchase alone flips nothing.
        AbilityInstance<?> toggle = PowerTestGame.grant(player, Identifier.parse("test:unheld"), "toggle",
                "{\"type\":\"fenvilia:attachment_toggle\",\"attachment\":\"" + flag + "\"}").getAbilities().get("toggle");
        toggle.set(PalladiumDataComponents.Abilities.BOUGHT.get(), true);
        PowerTestGame.tick(player, 1);
        assertFalse((Boolean) PlayerAttachments.get(player, flag), "not while the power itself is not held");

        // Adding the registered power to the superpower handler gives the player an instance of
        // it, which the next line reads back.
        PalladiumEntityData.get(player, PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get()).add(power);
        AbilityInstance<?> held = PowerUtil.getPowerHandler(player).getPowerInstance(id).getAbilities().get("toggle");
        held.set(PalladiumDataComponents.Abilities.BOUGHT.get(), true);
        // Three ticks flip the flag only once, since the flip also clears BOUGHT.
        PowerTestGame.tick(player, 3);
        assertTrue((Boolean) PlayerAttachments.get(player, flag), "one purchase, one flip");
        assertFalse(held.get(PalladiumDataComponents.Abilities.BOUGHT.get()), "the node can be bought again");
        // A second purchase flips the flag back to false.
        held.set(PalladiumDataComponents.Abilities.BOUGHT.get(), true);
        PowerTestGame.tick(player, 1);
        assertFalse((Boolean) PlayerAttachments.get(player, flag));
    }
}
