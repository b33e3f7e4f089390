/*
 * Checks item_throw over one activating tick. A single stick leaves the main hand as a ThrownItem
 * entity moving at the profile speed along the look, the hand keeps the rest of the stack, and
 * success_actions wear the chest by 1.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.entity.ThrownItem;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** item_throw: on activation one item of the throwing hand's stack flies off along the look at the profile speed. */
class ItemThrowAbilityTest {
    @Test
    void throwsOneItemFromTheHandAndRunsSuccessActions() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
        // Three sticks are given, so a throw that leaves 2 behind shows that only one item is
        // taken.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 3));
        ItemStack chest = new ItemStack(Items.DIAMOND);
        chest.set(DataComponents.MAX_DAMAGE, 100);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        // left_hand false selects the main hand, and the profile speed of 2 is the expected length
        // of the thrown item's velocity.
        PowerTestGame.grant(player, "throw", "{\"type\":\"fenvilia:item_throw\",\"profile\":{\"mode\":\"power\",\"speed\":2},"
                + "\"left_hand\":false,\"preview_ability\":\"none\","
                + "\"success_actions\":[{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"chest\"],\"amount\":1}]}");
        PowerTestGame.tick(player, 1);
        List<ThrownItem> thrown = new ArrayList<>();
        // Scans every entity in the level and keeps the ThrownItem ones, so a second spawned throw
        // would show up in the count.
        for (var entity : player.level().getAllEntities()) if (entity instanceof ThrownItem item) thrown.add(item);
        assertEquals(1, thrown.size());
        assertEquals(Items.STICK, thrown.getFirst().getItem().getItem());
        assertEquals(1, thrown.getFirst().getItem().getCount());
        assertEquals(2.0, thrown.getFirst().getDeltaMovement().length(), 1e-6);
        assertEquals(2, player.getMainHandItem().getCount());
        assertEquals(1, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
    }
}
