/*
 * Checks evasion from the side of the player being hit. After one tick enables it, a chance of 1
 * cancels the hit, leaves health unchanged and runs evade_actions, while a chance of 0 lets the
 * full hit through. A damageable chest item counts how many times the actions ran through its
 * wear.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** evasion: while enabled, a successful roll cancels the hit and runs evade_actions. */
class EvasionAbilityTest {
    /** Gives the player a damageable chest item; the evade actions wear it by one as a witness. */
    private static void witness(ServerPlayer player) {
        ItemStack chest = new ItemStack(Items.DIAMOND);
        // Without a max damage the diamond could not take wear, and the witness would read 0 in
        // every case.
        chest.set(DataComponents.MAX_DAMAGE, 100);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
    }

    private static String evasion(String chance) {
        // The chance string is spliced in unquoted, so it reaches the ability data as a JSON
        // number.
        return "{\"type\":\"fenvilia:evasion\",\"chance\":" + chance
                + ",\"evade_actions\":[{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"chest\"],\"amount\":1}]}";
    }

    @Test
    void certainChanceCancelsTheHitAndRunsActionsOnce() {
        ServerPlayer player = PowerTestGame.player();
        witness(player);
        PowerTestGame.grant(player, "first", evasion("1"));
        // Two instances both always evade, yet the hit must wear the chest by 1, not 2.
        PowerTestGame.grant(player, "second", evasion("1"));
        PowerTestGame.tick(player, 1);
        float health = player.getHealth();
        // hurtServer returns false when the hit is cancelled.
        assertFalse(player.hurtServer(player.level(), player.damageSources().generic(), 5F));
        assertEquals(health, player.getHealth());
        assertEquals(1, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue(), "only the first evading instance runs its actions");
    }

    @Test
    void zeroChanceNeverEvades() {
        ServerPlayer player = PowerTestGame.player();
        witness(player);
        PowerTestGame.grant(player, "never", evasion("0"));
        PowerTestGame.tick(player, 1);
        float health = player.getHealth();
        assertTrue(player.hurtServer(player.level(), player.damageSources().generic(), 5F));
        // A 5-damage generic hit with a chance of 0 must cost exactly 5 health, and the tolerance
        // covers float rounding.
        assertEquals(health - 5F, player.getHealth(), 1e-4);
        assertEquals(0, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
    }
}
