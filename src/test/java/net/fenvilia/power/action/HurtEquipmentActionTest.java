/*
 * Decodes a hurt_equipment action through Action.CODEC as power data would give it, runs it
 * against a player's DataContext, and checks each equipment slot afterwards.
 */
package net.fenvilia.power.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import org.junit.jupiter.api.Test;

/** hurt_equipment as power data writes it: wears the listed slots' damageable items. */
class HurtEquipmentActionTest {
    @Test
    void wearsEachListedDamageableSlotAndSkipsTheRest() {
        ServerPlayer player = PowerTestGame.player();
        ItemStack chest = new ItemStack(Items.DIAMOND);
        // A diamond is not damageable by default; setting MAX_DAMAGE to 100 makes it damageable.
        chest.set(DataComponents.MAX_DAMAGE, 100);
        ItemStack held = new ItemStack(Items.DIAMOND);
        held.set(DataComponents.MAX_DAMAGE, 100);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        player.setItemSlot(EquipmentSlot.MAINHAND, held);
        // The head slot is listed but holds an undamageable stack of 3, so it must be left as it
        // is.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND, 3));
        Action action = PowerTestGame.decode(Action.CODEC,
                "{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"chest\",\"head\"],\"amount\":7}");
        // execute reports true for a run that wore at least the chest item.
        assertTrue(action.execute(DataContext.forEntity(player)));
        assertEquals(7, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
        // The main hand item is damageable but not listed, so it keeps 0 damage.
        assertEquals(0, player.getItemBySlot(EquipmentSlot.MAINHAND).getDamageValue());
        assertEquals(3, player.getItemBySlot(EquipmentSlot.HEAD).getCount());
        // An amount of 0 is refused when decoding.
        assertTrue(PowerTestGame.refuses(Action.CODEC, "{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"chest\"],\"amount\":0}"));
    }
}
