package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.ability.utility.AppearanceIdentityAbility;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.unlocking.BuyableUnlockingHandler;
import org.junit.jupiter.api.Test;

/** Shapeshift's slots holding a mob or a player's name, and telekinesis's grip on a target wearing netherite. */
class HleftSessionsTest {
    private static final String SHAPESHIFT = "fenvilia:special_power/shapeshift#";

    @Test
    void aShapeshiftSlotImpersonatesAPlayersNameButNotAMobsForm() {
        PowerTestGame.data();
        List<String> inbox = new ArrayList<>();
        ServerPlayer player = TestGame.player(TestGame.server(), "Shifter", inbox);
        CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
        CommandSourceStack source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);
        // Shapeshift (17) in the player's first slot, made superhuman as the mod's own path does.
        PlayerAttachments.set(player, "fenvilia:px/special_power", 17);
        GeneticPowers.give(player);
        PowerTestGame.tick(player, 1);
        for (String dummy : List.of("shapeshift_dummy", "shapeshift_slot1_dummy", "shapeshift_slot2_dummy")) {
            AbilityInstance<?> ability = AbilityReference.parse(SHAPESHIFT + dummy).getInstance(player);
            assertTrue(((BuyableUnlockingHandler) ability.getAbility().getStateManager().getUnlockingHandler()).unlock(player, ability));
        }
        PowerTestGame.tick(player, 1);
        TestGame.run(commands, "shapeshift 1 minecraft:cow", source);
        TestGame.run(commands, "shapeshift 2 Notch", source);
        assertEquals("Shapeshift slot 2: Notch", inbox.getLast(), String.join("\n", inbox));
        press(player, "slot1");
        assertTrue(AbilityReference.parse(SHAPESHIFT + "slot1").getInstance(player).isEnabled());
        assertNull(AppearanceIdentityAbility.identity(player), "a cow's form is no player to pass for");
        press(player, "slot1");
        press(player, "slot2");
        AppearanceIdentityAbility.Identity identity = AppearanceIdentityAbility.identity(player);
        assertNotNull(identity);
        assertEquals("Notch", identity.name());
    }

    /** Presses and lets go of a shapeshift slot's toggle key, then lets the game tick. */
    private static void press(ServerPlayer player, String slot) {
        AbilityInstance<?> ability = AbilityReference.parse(SHAPESHIFT + slot).getInstance(player);
        KeyBindEnablingHandler handler = (KeyBindEnablingHandler) ability.getAbility().getStateManager().getEnablingHandler();
        handler.onKeyPressed(player, ability);
        handler.onKeyReleased(player, ability);
        PowerTestGame.tick(player, 2);
    }
}
