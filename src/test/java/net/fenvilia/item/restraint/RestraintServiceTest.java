/*
 * Tests the electronicKey command, which stores a numeric code on the electronic key held in the
 * main hand. RestraintService.code reads that code from a stack. The player's inbox shows the
 * reply for each outcome.
 */
package net.fenvilia.item.restraint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** /electronicKey, which sets the code a held electronic key opens restraints with. */
class RestraintServiceTest {
    @Test
    void electronicKeyCommandCodesOnlyAHeldKey() {
        List<String> inbox = new ArrayList<>();
        var player = TestGame.player(TestGame.server(), "Warden", inbox);
        var source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);
        var commands = TestGame.commands();
        // With nothing held, the command only replies with the instruction and stores no code.
        assertNull(TestGame.run(commands, "electronicKey 1234", source));
        assertEquals(List.of("HOLD THE DEVICE TO SET ITS CODE"), inbox);
        ItemStack key = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("fenvilia:electronic_key")));
        player.setItemInHand(InteractionHand.MAIN_HAND, key);
        // A new key starts with code 0.
        assertEquals(0, RestraintService.code(key));
        assertNull(TestGame.run(commands, "electronicKey 1234", source));
        assertEquals(1234, RestraintService.code(player.getMainHandItem()));
        assertEquals("DEVICE CODE SET TO 1234", inbox.get(1));
        // 10000 gives a non-null result and leaves the stored code at 1234, so it is outside the
        // accepted range.
        assertNotNull(TestGame.run(commands, "electronicKey 10000", source));
        assertEquals(1234, RestraintService.code(player.getMainHandItem()));
    }
}
